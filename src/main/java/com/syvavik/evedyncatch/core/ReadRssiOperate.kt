/*
 * Requests the remote signal strength as a cancellable operation returning Int.
 */
package com.syvavik.evedyncatch.core

import android.bluetooth.BluetoothGatt

class ReadRssiOperate : BleOperate<Int>() {
    override val canCancel: Boolean = true

    override fun start(gatt: BluetoothGatt) = gatt.readRemoteRssi()
}
