/*
 * Base for one BLE operation: start issues it on a gatt, and deferred carries its result.
 */
package com.syvavik.evedyncatch.core

import android.bluetooth.BluetoothGatt
import kotlinx.coroutines.CompletableDeferred

abstract class BleOperate<T> {
    val deferred = CompletableDeferred<T>()

    abstract fun start(gatt: BluetoothGatt): Boolean

    open val canCancel:Boolean = false
}
