package com.syvavik.evedyncatch.model.viewmodel

/**
 * signalLevel holds the device's rssiLevel, or 0 when no device is selected.
 */
data class DeviceInfoState (
    val deviceId: String,
    val signalLevel: Int
)
