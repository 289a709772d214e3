/*
 * Wraps one Bluetooth device observation in an immutable value, built from either a BLE scan
 * result or a plain BluetoothDevice. The companion factories read the platform objects once, and
 * the computed properties turn the stored raw values into string resources, a signal bucket and a
 * display name.
 */
package com.syvavik.evedyncatch.model

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.os.SystemClock
import com.syvavik.evedyncatch.R
import java.util.UUID

/**
 * lastSeen defaults to the elapsedRealtime clock at construction, so it counts from boot rather
 * than wall-clock time.
 */
data class DynBluetoothDevice(
    val address: String,
    val name: String? = null,
    val scanName: String? = null,
    val rssi: Int = 0,
    val lastSeen: Long = SystemClock.elapsedRealtime(),
    val txPowerLevel: Int? = null,
    val isConnectable: Boolean = true,
    val serviceUuids: List<UUID> = emptyList(),
    val manufacturerSpecificData: Map<Int, ByteArray> = emptyMap(),
    val bondState: Int = BluetoothDevice.BOND_NONE,
    val type: Int = BluetoothDevice.DEVICE_TYPE_UNKNOWN
) {
    /**
     * Any bond state outside the three known constants maps to the unknown string.
     */
    val bondStateDescriptionRes: Int
        get() = when (bondState) {
            BluetoothDevice.BOND_NONE -> R.string.bond_state_none
            BluetoothDevice.BOND_BONDING -> R.string.bond_state_bonding
            BluetoothDevice.BOND_BONDED -> R.string.bond_state_bonded
            else -> R.string.bond_state_unknown
        }
    
    val typeDescriptionRes: Int
        get() = when (type) {
            BluetoothDevice.DEVICE_TYPE_CLASSIC -> R.string.device_type_classic
            BluetoothDevice.DEVICE_TYPE_LE -> R.string.device_type_le
            BluetoothDevice.DEVICE_TYPE_DUAL -> R.string.device_type_dual
            else -> R.string.device_type_unknown
        }
    
    // Signal level from 0 (poor) to 3 (excellent)
    val rssiLevel: Int
        get() = when {
            // Branches are tested top down, so rssi -70 fails -60, passes -80 and yields 2.
            rssi >= -60 -> 3
            rssi >= -80 -> 2
            rssi >= -100 -> 1
            else -> 0
        }
    
    /**
     * A name from the advertisement wins over the device's cached name; the result is null when
     * both are absent.
     */
    val displayName: String?
        get() = scanName ?: name
    
    companion object {
        fun fromScanResult(scanResult: ScanResult): DynBluetoothDevice {
            val device = scanResult.device
            val scanRecord = scanResult.scanRecord
            
            // A missing scan record or UUID list gives an empty list rather than null.
            val serviceUuids = scanRecord?.serviceUuids?.map { it.uuid } ?: emptyList()
            
            val manufacturerData = mutableMapOf<Int, ByteArray>()
            scanResult.scanRecord?.manufacturerSpecificData?.let { data ->
                for (i in 0 until data.size()) {
                    val manufacturerId = data.keyAt(i)
                    val manufacturerDataBytes = data.valueAt(i)
                    manufacturerData[manufacturerId] = manufacturerDataBytes
                }
            }
            
            // ScanRecord reports a missing TX power as Int.MIN_VALUE, which is stored here as
            // null.
            return DynBluetoothDevice(
                address = device.address,
                name = device.name,
                scanName = scanRecord?.deviceName,
                rssi = scanResult.rssi,
                lastSeen = SystemClock.elapsedRealtime(),
                txPowerLevel = scanRecord?.txPowerLevel?.takeIf { it != Int.MIN_VALUE },
                isConnectable = scanResult.isConnectable,
                serviceUuids = serviceUuids,
                manufacturerSpecificData = manufacturerData,
                bondState = device.bondState,
                type = device.type
            )
        }
        
        /**
         * Without scan data, rssi stays 0, so rssiLevel reports 3 even though no signal was
         * measured.
         */
        fun fromBluetoothDevice(device: BluetoothDevice): DynBluetoothDevice {
            return DynBluetoothDevice(
                address = device.address,
                name = device.name,
                bondState = device.bondState,
                type = device.type
            )
        }
    }
}
