/*
 * Writes bytes to a characteristic using acknowledged (default) writes; start reports only whether
 * the stack accepted the request.
 */
package com.syvavik.evedyncatch.core

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothStatusCodes

class WriteCharOperate(
    val characteristic: BluetoothGattCharacteristic,
    val data: ByteArray,
) : BleOperate<Boolean>() {
    override fun start(gatt: BluetoothGatt) : Boolean {
        val code = gatt.writeCharacteristic(characteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        return code == BluetoothStatusCodes.SUCCESS
    }
}
