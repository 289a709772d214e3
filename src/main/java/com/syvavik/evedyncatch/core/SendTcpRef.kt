/*
 * Exposes sendTcp as a function reference bound to this service instance.
 */
package com.syvavik.evedyncatch.core

internal fun DataHandleService.sendTcpRef(): (ByteArray) -> Unit = ::sendTcp
