package com.syvavik.evedyncatch.core

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Reads from the TCP stream of [DataHandleService] and hands each chunk to its
 * incoming callbacks until the stream ends, is gone or the scope is cancelled.
 */
internal fun CoroutineScope.runTcpListen(service: DataHandleService) {
    val tcpBuf = ByteArray(1024)
    while (isActive) {
        // Read again on each pass, so a cleared reader ends the loop.
        val reader = service.tcpReader
        if (reader != null) {
            // read blocks, so isActive is seen only between reads; -1 means end.
            val len = reader.read(tcpBuf)
            when {
                len < 0 -> break
                len == 0 -> continue
                else -> {
                    // Copied so callbacks keep their bytes after the next read overwrites tcpBuf.
                    val received = tcpBuf.copyOf(len)
                    for (cb in service.tcpIncomingCallbacks) {
                        // A failing callback is logged without stopping the others.
                        try {
                            cb(received)
                        } catch (e: Exception) {
                            Log.e(
                                "DataHandleService",
                                "Error in tcpIncomingCallback",
                                e,
                            )
                        }
                    }
                }
            }
        } else {
            break
        }
    }
}
