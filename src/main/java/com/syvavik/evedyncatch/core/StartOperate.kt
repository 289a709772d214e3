/*
 * Starts a BleOperate on the given BluetoothGatt and returns start's Boolean result.
 */
package com.syvavik.evedyncatch.core

import android.bluetooth.BluetoothGatt

internal fun startOperate(
    op: BleOperate<*>,
    gatt: BluetoothGatt,
): Boolean = op.start(gatt)
