package com.syvavik.evedyncatch.core

/**
 * Closes and reopens the TCP connection, retrying until it succeeds.
 */
internal suspend fun DataHandleService.reconnectTcp() {
    // Returns only once startTcp(false) succeeds; retries have no delay or limit.
    while (true) {
        try {
            closeTcp()
            startTcp(false)
            return
        } catch (_: Exception) {
            // keep trying until TCP is back
        }
    }
}
