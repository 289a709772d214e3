/*
 * Turns raw Bluetooth bytes from a DataHandleService into Compose UI state for the capture screen.
 * Bytes go to ProtocolParser, whose frame callback passes each assembled package to
 * CatchDataPackageParser, whose mark, oxygen, battery and environment callbacks write the
 * observable fields. attachService must be called before any data flows, and detachService or
 * onCleared removes those registrations. A coroutine started in init blanks the readings once data
 * stops for more than a second while the screen is on. The lifecycle observer controls that
 * screen-on flag.
 */
package com.syvavik.evedyncatch.model.viewmodel

import android.os.SystemClock
import android.util.Log
import android.widget.Toast

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.syvavik.evedyncatch.MainActivity
import com.syvavik.evedyncatch.core.CatchDataPackageParser
import com.syvavik.evedyncatch.core.DataHandleService
import com.syvavik.evedyncatch.core.DynBluetoothManager
import com.syvavik.evedyncatch.core.PackageEnvironment
import com.syvavik.evedyncatch.core.PackageMark
import com.syvavik.evedyncatch.core.ProtocolParser
import com.syvavik.evedyncatch.model.DynBluetoothDevice

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import kotlin.math.ln
import kotlin.time.Duration.Companion.milliseconds

class CatchInfoViewModel : ViewModel() {

    /**
     * The two parsers are chained: frameCallback feeds what packageParser assembles into
     * dataParser, so both live and die with this ViewModel.
     */
    private val dataParser = CatchDataPackageParser()
    private val packageParser = ProtocolParser()

    // UI State
    var deviceInfoState by mutableStateOf(DeviceInfoState(DEFAULT_TEXT, 0))
        private set

    var batteryState by mutableStateOf(DEFAULT_TEXT)
        private set

    /**
     * Numeric battery level kept beside its text form; clearShow resets neither, so battery and
     * device info survive a data gap.
     */
    var batteryValue by mutableStateOf(0)
        private set

    var oxygenState by mutableStateOf(DEFAULT_TEXT)
        private set

    var temperatureState by mutableStateOf(DEFAULT_STATE)
        private set

    var pressureState by mutableStateOf(DEFAULT_STATE)
        private set

    var lightState by mutableStateOf(DEFAULT_STATE)
        private set

    /**
     * Each entry is a mark number with its time formatted as HH:mm:ss; the list is emptied by
     * clearShow.
     */
    val logEntries = mutableStateListOf<Pair<Int, String>>()
    /**
     * elapsedRealtime of the latest BLE data; 0 means no data since the last clear, which stops
     * the timeout loop from clearing again.
     */
    private var lastDataTimestamp: Long = 0L
    private var isScreenOn = true
    private var service: DataHandleService? = null

    private var waitingDataAfterReconnect: Boolean = false

    private val markCallback: (PackageMark) -> Unit = { mark: PackageMark ->
        logEntries.add(mark.number to formatHms(mark.time))
    }

    private val oxygenCallback = { o2: Int ->
        oxygenState = "$o2%"
    }

    private val batteryCallback = { level: Int ->
        batteryValue = level
        batteryState = "$level%"
    }

    /**
     * Each reading is clamped to 0..1 for its progress bar: 25 °C gives (25-10)/30 = 0.5, 1013 hPa
     * gives (1013-800)/600 ≈ 0.36, and light uses a log scale.
     */
    private val environmentCallback = { environment: PackageEnvironment ->
        val (temperature, pressure, light) = environment
        temperatureState = MonitoringItemState(
            value = "${temperature.formatSmart()} C",
            progress = mapToUnit(temperature, min = 10f, max = 40f)
        )
        pressureState = MonitoringItemState(
            value = "$pressure hPa",
            progress = mapToUnit(pressure, min = 800f, max = 1400f)
        )
        lightState = MonitoringItemState(
            value = "$light Lux",
            progress = luxToPerceived(light.toFloat())
        )
    }

    /**
     * Only the third argument is used; the first two are ignored.
     */
    private val frameCallback: (Int, ByteArray, ByteArray) -> Unit = { _: Int, _: ByteArray, fullPackage: ByteArray ->
        dataParser.parser(fullPackage)
    }

    /**
     * The timestamp is stamped before parsing so the timeout loop sees the new data even if
     * parsing throws.
     */
    private val bleDataReceivedCallback = { data: ByteArray ->

        lastDataTimestamp = SystemClock.elapsedRealtime()
        packageParser.receive(data)

        if (waitingDataAfterReconnect) {
            waitingDataAfterReconnect = false
        }
    }

    private val bleConnectionCallback = { isConnected: Boolean ->
        waitingDataAfterReconnect = isConnected
    }

    /**
     * Name falls back to scanName, then to DEFAULT_TEXT; a null device also gives signal level 0.
     */
    private val selectedDeviceCallback = { device: DynBluetoothDevice? ->
        val deviceId = if (device == null)
            DEFAULT_TEXT
        else
            device.name ?: device.scanName ?: DEFAULT_TEXT

        val signalLevel = device?.rssiLevel ?: 0

        deviceInfoState = DeviceInfoState(
            deviceId,
            signalLevel
        )
    }

    // BLE状态监听器
    private val bleStateCallback: (DynBluetoothManager.BleState) -> Unit = { state: DynBluetoothManager.BleState ->
        Log.d(TAG, when (state) {
            DynBluetoothManager.BleState.Idle -> "BLE state: Idle"
            DynBluetoothManager.BleState.Connecting -> "BLE state: Connecting"
            DynBluetoothManager.BleState.Connected -> "BLE state: Connected"
            DynBluetoothManager.BleState.ServicesReady -> "BLE state: ServicesReady"
        })
    }

    init {
        dataParser.registerMarkCallback(markCallback)
        dataParser.registerOxygenCallback(oxygenCallback)
        dataParser.registerBatteryCallback(batteryCallback)
        dataParser.registerEnvironmentCallback(environmentCallback)
        packageParser.registerFrameCallback(frameCallback)

        // 启动定时任务检查是否需要清屏
        viewModelScope.launch {
            // Polls every 500 ms against a 1000 ms threshold, so readings clear between about 1.0
            // and 1.5 s after the last packet.
            while (isActive) {
                delay(500.milliseconds)
                if (isScreenOn && lastDataTimestamp != 0L &&
                    SystemClock.elapsedRealtime() - lastDataTimestamp > 1_000L) {
                    // Zeroing first makes this a one-shot clear until the next packet sets the
                    // timestamp again.
                    lastDataTimestamp = 0L
                    clearShow()
                }
            }
        }
    }

    /**
     * 创建生命周期观察者
     * 用于监听屏幕开关状态
     */
    fun createLifecycleObserver(): LifecycleEventObserver {
        // Only ON_PAUSE and ON_RESUME matter; every other event is ignored.
        return LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> {
                    Log.d(TAG, "Screen off - pausing data clear")
                    isScreenOn = false
                }
                Lifecycle.Event.ON_RESUME -> {
                    Log.d(TAG, "Screen on - resuming data clear check")
                    isScreenOn = true
                    // 屏幕重新打开时，重置时间戳，避免立即清屏
                    if (lastDataTimestamp != 0L) {
                        lastDataTimestamp = SystemClock.elapsedRealtime()
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * 清屏
     */
    fun clearShow() {
        // Clears only oxygen, environment and the mark log.
        oxygenState = DEFAULT_TEXT
        temperatureState = DEFAULT_STATE
        pressureState = DEFAULT_STATE
        lightState = DEFAULT_STATE
        logEntries.clear()
    }

    /**
     * 绑定 Service
     */
    fun attachService(service: DataHandleService) {
        // A second attach is ignored while one service is attached, even if it is a different
        // instance; detachService must come first.
        if (this.service != null) return
        this.service = service
        Log.d(TAG, "attachService: registering callbacks")

        // 注册数据回调
        service.registerBleDataReceivedCallback(bleDataReceivedCallback)
        service.registerBleConnectionCallback(bleConnectionCallback)
        DynBluetoothManager.registerBleStateCallback(bleStateCallback)
        DynBluetoothManager.registerSelectedDeviceCallback(selectedDeviceCallback)
    }

    /**
     * 解绑 Service
     */
    fun detachService() {
        // 取消注册所有回调
        service?.unregisterBleDataReceivedCallback(bleDataReceivedCallback)
        service?.unregisterBleConnectionCallback(bleConnectionCallback)
        DynBluetoothManager.unregisterBleStateCallback(bleStateCallback)
        DynBluetoothManager.unregisterSelectedDeviceCallback(selectedDeviceCallback)
        // Clearing the field lets a later attachService register again.
        service = null
    }

    override fun onCleared() {
        super.onCleared()
        // 取消注册数据解析器回调
        dataParser.unregisterMarkCallback(markCallback)
        dataParser.unregisterOxygenCallback(oxygenCallback)
        dataParser.unregisterBatteryCallback(batteryCallback)
        dataParser.unregisterEnvironmentCallback(environmentCallback)
        packageParser.unregisterFrameCallback(frameCallback)
        // 取消注册BLE回调
        service?.unregisterBleDataReceivedCallback(bleDataReceivedCallback)
        service?.unregisterBleConnectionCallback(bleConnectionCallback)
        DynBluetoothManager.unregisterBleStateCallback(bleStateCallback)
        DynBluetoothManager.unregisterSelectedDeviceCallback(selectedDeviceCallback)
    }

    /**
     * 发送标记命令
     */
    fun sendMark() {
        viewModelScope.launch {
            // Builds a mark package with argument 1 and writes it; a false result shows a short
            // Toast through MainActivity.context.
            val cmd = ProtocolParser.buildMarkPackage(1)
            val success = DynBluetoothManager.writeCharacteristic(cmd)
            if (!success) {
                Toast.makeText(MainActivity.context, "Failed to send mark", Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object {
        const val DEFAULT_TEXT = "---"
        const val TAG = "CatchInfoViewModel"

        /**
         * One shared instance used as the blank value for every monitoring item.
         */
        val DEFAULT_STATE = MonitoringItemState(value = DEFAULT_TEXT, progress = 0f)

        fun Float.formatSmart(): String {
            // Going through toString gives BigDecimal the float's short decimal form; rounding
            // HALF_UP to 2 places and stripping zeros turns 23.456f into "23.46" and 25.0f into
            // "25", and toPlainString keeps 100 from printing as 1E+2.
            return BigDecimal(this.toString())
                .setScale(2, RoundingMode.HALF_UP)
                .stripTrailingZeros()
                .toPlainString()
        }

        /**
         * Takes epoch seconds and formats them in the device's default time zone.
         */
        fun formatHms(epochSeconds: Int): String {
            val fmt = DateTimeFormatter.ofPattern("HH:mm:ss")
            return Instant.ofEpochSecond(epochSeconds.toLong())
                .atZone(ZoneId.systemDefault())
                .toLocalTime()
                .format(fmt)
        }

        fun luxToPerceived(lux: Float): Float {
            val minLux = 1f
            val maxLux = 1000f
            // Lux is clamped to 1..1000 before the log, so 0 or negative input maps to 0 instead
            // of failing.
            val l = ln(lux.coerceIn(minLux, maxLux))
            // Since ln(1) is 0 this is ln(lux)/ln(1000): 10 lux gives 1/3, about 31.6 lux gives
            // 0.5, and 1000 lux or more gives 1.
            return ((l - ln(minLux)) /
                    (ln(maxLux) - ln(minLux))).coerceIn(0f, 1f)
        }

        fun mapToUnit(x: Float, min: Float, max: Float): Float {
            // Linear scaling with clamping: values below min give 0 and values above max give 1.
            return ((x - min) / (max - min)).coerceIn(0f, 1f)
        }

        fun mapToUnit(x: Int, min: Float, max: Float): Float {
            return mapToUnit(x.toFloat(), min, max)
        }
    }
}
