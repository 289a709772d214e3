package com.syvavik.evedyncatch.core

import kotlinx.coroutines.CancellationException

/**
 * Closes and reopens the TCP connection, retrying until it succeeds or the caller is cancelled.
 */
internal suspend fun DataHandleService.reconnectTcp() {
    // Returns once startTcp(false) succeeds; retries have no delay or limit.
    while (true) {
        try {
            closeTcp()
            startTcp(false)
            return
        } catch (e: CancellationException) {
            // Cancellation (the service destroyed) ends the retries.
            throw e
        } catch (_: Exception) {
            // keep trying until TCP is back
        }
    }
}
