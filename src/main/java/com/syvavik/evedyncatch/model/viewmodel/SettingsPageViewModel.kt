/*
 * Backs a settings screen for connecting to a BLE device and a TCP server. The shared Bluetooth
 * manager pushes connection and device-list changes into Compose state through registered
 * callbacks, while scan status is polled every 100 ms. The host and port inputs follow the
 * persisted config flow, and tcpConnect saves them back before connecting. TCP calls need a
 * DataHandleService passed in through attachService; until then they do nothing. Callbacks are
 * unregistered in detachService and onCleared.
 */
package com.syvavik.evedyncatch.model.viewmodel

import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syvavik.evedyncatch.MainActivity
import com.syvavik.evedyncatch.core.DataHandleService
import com.syvavik.evedyncatch.core.DynBluetoothManager
import com.syvavik.evedyncatch.core.ProtocolParser
import com.syvavik.evedyncatch.model.ConfigStore
import com.syvavik.evedyncatch.model.DynBluetoothDevice
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

class SettingsPageViewModel : ViewModel() {
    private var dataHandleService: DataHandleService? = null
    private val bluetoothManager = DynBluetoothManager

    /**
     * Set again in init after the callback is registered, so a change made between construction
     * and registration is still picked up.
     */
    var bleConnectedState by mutableStateOf(bluetoothManager.bleConnectedStateValue); private set
    var selectedDevice by mutableStateOf("")
    val connectedDevice: DynBluetoothDevice?
        get() = bluetoothManager.selectedDeviceValue
    val deviceList = mutableStateListOf<DynBluetoothDevice>()

    val hostInput = mutableStateOf("")
    /**
     * Reads and writes go through the public hostInput state object, so the UI sees edits from
     * both setHost and the config flow.
     */
    private var _hostInput by hostInput
    val portInput = mutableStateOf("")
    private var _portInput by portInput

    private val deviceListCallback: (List<DynBluetoothDevice>) -> Unit = { devices ->
        deviceList.clear()
        deviceList.addAll(devices)
    }

    private val tcpStateCallback: (DataHandleService.TcpState) -> Unit = { state ->
        if (tcpState == DataHandleService.TcpState.Connecting && state == DataHandleService.TcpState.Disconnected) {
            viewModelScope.launch {
                Toast.makeText(MainActivity.context, "TCP连接失败，请检查服务器地址和端口是否正确", Toast.LENGTH_LONG).show()
            }
        }
        tcpState = state
    }

    init {
        viewModelScope.launch {
            // Overwrites an input only when the stored value differs from it, so repeated
            // emissions of the same config leave the field unchanged.
            ConfigStore.config(viewModelScope).collect { config ->
                if (_hostInput != config.tcpHost) _hostInput = config.tcpHost
                if (_portInput != config.tcpPort.toString()) _portInput = config.tcpPort.toString()
            }
        }

        // 注册蓝牙状态回调
        bluetoothManager.registerBleConnectedStateCallback(::bleConnectedStateCallback)
        // 注册设备列表回调
        bluetoothManager.registerDeviceListCallback(deviceListCallback)

        // 更新初始状态
        bleConnectedState = bluetoothManager.bleConnectedStateValue
        // 添加已扫描的设备
        deviceList.addAll(bluetoothManager.getScannedDevices())

        // 启动一个协程来定期检查扫描状态
        viewModelScope.launch {
            while (isActive) {
                // Polled because the manager exposes scanning as a plain property with no
                // callback. The loop ends when viewModelScope is cancelled on clearing.
                delay(100.milliseconds)
                isScanning = bluetoothManager.isScanning
            }
        }
    }

    private fun bleConnectedStateCallback(connected: Boolean) {
        bleConnectedState = connected
        if (connected) {
            viewModelScope.launch {
                // Waits one second after the connected callback, then writes the command that
                // ProtocolParser builds from the two given bytes.
                delay(1.seconds)
                val getSnCmd = ProtocolParser.buildSendPackage(byteArrayOf(0x76, 0x01))
                bluetoothManager.writeCharacteristic(getSnCmd)
            }
        }
    }

    // 扫描状态
    var isScanning by mutableStateOf(bluetoothManager.isScanning)
        private set

    var tcpState: DataHandleService.TcpState by mutableStateOf<DataHandleService.TcpState>(DataHandleService.TcpState.Disconnected)

    fun startScan() {
        bluetoothManager.startScan()
    }

    fun stopScan() {
        bluetoothManager.stopScan()
    }

    fun selectDevice(device: DynBluetoothDevice) {
        selectedDevice = device.address
    }

    fun connectBle() {
        // Uses the address stored by selectDevice, which is an empty string if no device was
        // picked.
        viewModelScope.launch { bluetoothManager.connectDevice(selectedDevice) }
    }

    fun setHost(host: String) { _hostInput = host }

    fun setPort(port: String) { _portInput = port }

    fun tcpConnect() {
        viewModelScope.launch {
            val host = _hostInput
            // A non-numeric port such as "abc" becomes 0. That 0 is saved to ConfigStore even when
            // no service is attached and the connect call is skipped.
            val port = _portInput.toIntOrNull() ?: 0
            ConfigStore.update { it.copy(tcpHost = host, tcpPort = port) }
            dataHandleService?.connectTcp(host, port)
        }
    }

    fun tcpDisconnect() {
        viewModelScope.launch {
            dataHandleService?.closeTcp()
        }
    }

    fun attachService(service: DataHandleService) {
        dataHandleService = service
        // tcpState is not reset here; it changes only when the service invokes this callback.
        service.registerTcpStateCallback(tcpStateCallback)
    }

    fun detachService() {
        dataHandleService?.unregisterTcpStateCallback(tcpStateCallback)
        dataHandleService = null
    }

    override fun onCleared() {
        super.onCleared()
        // 注销回调
        bluetoothManager.unregisterBleConnectedStateCallback(::bleConnectedStateCallback)
        bluetoothManager.unregisterDeviceListCallback(deviceListCallback)
        dataHandleService?.unregisterTcpStateCallback(tcpStateCallback)
    }
}
