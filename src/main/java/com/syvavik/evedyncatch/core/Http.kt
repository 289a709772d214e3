/*
 * Fetches the latest version record for app id 6 from an update server, returning null on any
 * failure. The host comes from the system property evedyncatch.update.host, or the built-in
 * default if that property is unset. A single shared CIO client decodes the JSON envelope into
 * ApiResponse<VersionInfo>.
 */
package com.syvavik.evedyncatch.core

import android.util.Log
import com.syvavik.evedyncatch.model.ApiResponse
import com.syvavik.evedyncatch.model.VersionInfo
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.request
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

object Http {
    private const val APP_ID = 6

    // 更新服务器地址，可用系统属性 evedyncatch.update.host 指向本机的替代服务器
    private val HOST = System.getProperty("evedyncatch.update.host", "https://update.vendor.example")

    private val client = HttpClient(CIO) {
        install(ContentNegotiation) {
            json(Json {
                // Unknown response fields are skipped, so extra server fields don't break
                // decoding.
                ignoreUnknownKeys = true
                prettyPrint = true
            })
        }
    }

    /**
     * Returns null either for a non-200 envelope code or for any thrown exception, such as network
     * or decoding errors; callers only see the log.
     */
    suspend fun getLastVersion(): VersionInfo? {
        try {
            val response: ApiResponse<VersionInfo> =
                client.request("$HOST/api/versions/$APP_ID/last") {
                    contentType(ContentType.Application.Json)
                    method = HttpMethod.Get
                }.body()
            if (response.code != 200) {
                Log.e("Http", "getLastVersion: request error: ${response.message}")
                return null
            }
            return response.data
        } catch (e: Exception) {
            Log.e("Http", "getLastVersion: request exception: ${e.message}")
            return null
        }
    }
}
