/*
 * Forwards raw bytes to DynBluetoothManager.writeCharacteristic, suspending until that call
 * returns.
 */
package com.syvavik.evedyncatch.core

internal suspend fun writeRaw(raw: ByteArray) {
    DynBluetoothManager.writeCharacteristic(raw)
}
