/*
 * Opens a blocking TCP socket; the constructor connects at once and throws on failure.
 */
package com.syvavik.evedyncatch.core

import java.net.Socket

internal fun connectSocket(
    host: String,
    port: Int,
): Socket {
    return Socket(
        host,
        port,
    )
}
