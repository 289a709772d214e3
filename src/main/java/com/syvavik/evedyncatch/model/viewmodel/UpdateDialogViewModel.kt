/*
 * Holds the state of the update dialog as Compose observable state so the UI recomposes when it
 * changes. checkUpdate fetches the latest version through Http inside viewModelScope. When a newer
 * version with a link is found, it fills the title, log and URL before raising isShow.
 * confirmUpdate closes the dialog and hands the stored URL to the system viewer, and dismissDialog
 * only closes it. Toasts use MainActivity.context.
 */
package com.syvavik.evedyncatch.model.viewmodel

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syvavik.evedyncatch.MainActivity
import com.syvavik.evedyncatch.core.Http
import kotlinx.coroutines.launch

class UpdateDialogViewModel : ViewModel() {
    /**
     * In this class, isShow is set true only in the newer-version branch of checkUpdate, and both
     * dialog actions set it false.
     */
    var isShow by mutableStateOf(false)

    var dialogTitle by mutableStateOf("")
        private set

    var updateLog by mutableStateOf("")
        private set

    /**
     * Stays "" until a newer version is found, and confirmUpdate ignores "" because it fails the
     * "http" prefix check.
     */
    var updateUrl: String = ""

    /**
     * With auto left true, a failed request or an up-to-date version stays silent; only a manual
     * check (auto = false) shows the "latest version" or "check failed" toast.
     */
    fun checkUpdate(auto: Boolean = true) {
        viewModelScope.launch {
            val version = Http.getLastVersion()
            if (version == null) {
                if (!auto) Toast.makeText(MainActivity.context, "检查更新失败", Toast.LENGTH_SHORT).show()
            } else if (version.downloadUrl == null || version.checkIsLasted()) {
                if (!auto) showIsLastVersionTip()
            } else {
                dialogTitle = "发现新版本 ${version.versionNumber}"
                updateLog = "更新内容:\n${version.description}"
                updateUrl = version.downloadUrl
                isShow = true
            }
        }
    }

    fun dismissDialog() {
        isShow = false
    }

    fun confirmUpdate() {
        isShow = false
        val url = updateUrl
        if (!url.startsWith("http")) return
        try {
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // NEW_TASK lets startActivity work when the context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            MainActivity.context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun showIsLastVersionTip() {
        Toast.makeText(MainActivity.context, "当前已是最新版本", Toast.LENGTH_SHORT).show()
    }
}
