package com.syvavik.evedyncatch.model

import com.syvavik.evedyncatch.MainActivity
import kotlinx.serialization.Serializable

/**
 * 版本信息
 *
 * @param versionNumber 版本号，如 1.2.0
 * @param description 更新内容
 * @param downloadUrl 下载地址
 */
@Serializable
data class VersionInfo(
    val versionNumber: String,
    val description: String = "",
    val downloadUrl: String? = null,
) {
    /**
     * 与当前应用的 versionName 逐段按数字比较，不比当前版本新时返回 true
     */
    fun checkIsLasted(): Boolean {
        val context = MainActivity.context
        val current = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        val remote = versionNumber.split(".").map { it.trim().toIntOrNull() ?: 0 }
        val local = current.split(".").map { it.trim().toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(remote.size, local.size)) {
            val r = remote.getOrElse(i) { 0 }
            val l = local.getOrElse(i) { 0 }
            if (r != l) return r < l
        }
        return true
    }
}
