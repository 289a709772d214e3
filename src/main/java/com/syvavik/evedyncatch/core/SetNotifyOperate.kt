/*
 * Turns notifications or indications on or off for a characteristic: first locally in the GATT
 * client, then by writing the matching value to its configuration descriptor.
 */
package com.syvavik.evedyncatch.core

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothStatusCodes

class SetNotifyOperate(
    val characteristic: BluetoothGattCharacteristic,
    val enable : Boolean
) : BleOperate<Boolean>() {

    override fun start(gatt: BluetoothGatt) : Boolean {
        // If local registration fails, the operation ends with false straight away.
        if(!gatt.setCharacteristicNotification(characteristic, enable)) {
            deferred.complete(false)
            return false
        }
        val descriptor = characteristic.getDescriptor(DataHandleService.CCCD_UUID)
        // A missing configuration descriptor is treated as success: the result completes with true
        // and no descriptor write is made.
        if (descriptor == null) {
            deferred.complete(true)
            return false
        }
        val charProps = characteristic.properties
        // Indication wins when the characteristic supports it, even if notify is also supported.
        val value = when {
            !enable -> BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
            (charProps and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0 ->
                // 支持 indicate
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE

            else ->
                // 否则都按 notify
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        }
        val state = gatt.writeDescriptor(descriptor, value)
        return state == BluetoothStatusCodes.SUCCESS
    }


}
