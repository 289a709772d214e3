package com.syvavik.evedyncatch.core

/**
 * Bound reference to [ProtocolParser.receive].
 */
internal fun ProtocolParser.receiveRef(): (ByteArray) -> Unit = ::receive
