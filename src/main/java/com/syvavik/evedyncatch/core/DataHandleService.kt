package com.syvavik.evedyncatch.core

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.IBinder
import android.util.Log
import com.syvavik.evedyncatch.R
import com.syvavik.evedyncatch.model.ConfigStore
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 数据处理服务：维持 BLE 连接与 TCP 连接，并在两者之间转发数据
 */
class DataHandleService : Service() {
    companion object {
        private const val TAG = "DataHandleService"
        private const val CHANNEL_ID = "data_handle"
        private const val NOTIFICATION_ID = 1

        // 标准的客户端特征配置描述符
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    enum class TcpState { Connecting, Connected, Disconnected }

    inner class LocalBinder : Binder() {
        fun getService(): DataHandleService = this@DataHandleService
    }

    private val binder = LocalBinder()

    /**
     * BLE 回调与操作在主线程执行，TCP 读写在 IO 线程执行
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // 单线程依次写出，保证发往服务器的数据顺序不变
    private val tcpSendScope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    private val bleConnectionCallbacks = CopyOnWriteArrayList<(Boolean) -> Unit>()
    private val rssiUpdateCallbacks = CopyOnWriteArrayList<(Int) -> Unit>()
    private val bleDataReceivedCallbacks = CopyOnWriteArrayList<(ByteArray) -> Unit>()
    private val tcpStateCallbacks = CopyOnWriteArrayList<(TcpState) -> Unit>()
    val tcpIncomingCallbacks = CopyOnWriteArrayList<(ByteArray) -> Unit>()

    // BLE
    @Volatile
    private var gatt: BluetoothGatt? = null
    private var connectResult: CompletableDeferred<Boolean>? = null
    private val operateMutex = Mutex()
    @Volatile
    private var pendingOperate: BleOperate<*>? = null
    private var rssiJob: Job? = null

    // TCP
    @Volatile
    var tcpReader: InputStream? = null
        private set
    @Volatile
    private var tcpWriter: OutputStream? = null
    @Volatile
    private var tcpSocket: Socket? = null
    private var tcpHost = ""
    private var tcpPort = 0

    // 调试模式下记录原始数据
    private val debugParser = ProtocolParser()
    private var debugObserved = false

    private val permissionsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onPermissionsGranted()
        }
    }

    private fun <T> CopyOnWriteArrayList<(T) -> Unit>.dispatch(value: T) {
        for (cb in this) {
            // 单个回调出错只记录日志，其余回调照常执行
            try {
                cb(value)
            } catch (e: Exception) {
                Log.e(TAG, "Error in callback", e)
            }
        }
    }

    fun registerBleConnectionCallback(callback: (Boolean) -> Unit) { bleConnectionCallbacks.add(callback) }
    fun unregisterBleConnectionCallback(callback: (Boolean) -> Unit) { bleConnectionCallbacks.remove(callback) }

    fun registerRssiUpdateCallback(callback: (Int) -> Unit) { rssiUpdateCallbacks.add(callback) }
    fun unregisterRssiUpdateCallback(callback: (Int) -> Unit) { rssiUpdateCallbacks.remove(callback) }

    fun registerBleDataReceivedCallback(callback: (ByteArray) -> Unit) { bleDataReceivedCallbacks.add(callback) }
    fun unregisterBleDataReceivedCallback(callback: (ByteArray) -> Unit) { bleDataReceivedCallbacks.remove(callback) }

    fun registerTcpStateCallback(callback: (TcpState) -> Unit) { tcpStateCallbacks.add(callback) }
    fun unregisterTcpStateCallback(callback: (TcpState) -> Unit) { tcpStateCallbacks.remove(callback) }

    override fun onCreate() {
        super.onCreate()
        // 蓝牙数据原样转发到 TCP 服务器，服务器数据原样写给设备
        registerBleDataReceivedCallback(sendTcpRef())
        tcpIncomingCallbacks.add { data -> scope.launch { writeRaw(data) } }
        registerBleDataReceivedCallback(debugParser.receiveRef())
        registerReceiver(
            permissionsReceiver,
            IntentFilter(PermissionHelper.ACTION_PERMISSIONS_GRANTED),
            Context.RECEIVER_NOT_EXPORTED,
        )
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        unregisterReceiver(permissionsReceiver)
        disconnectBle()
        closeTcp()
        debugParser.clean()
        scope.cancel()
        ioScope.cancel()
        tcpSendScope.cancel()
        super.onDestroy()
    }

    /**
     * 权限全部通过后：转为前台服务，开始跟随调试开关，并重连上次连接的设备
     */
    private fun onPermissionsGranted() {
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)

        if (!debugObserved) {
            debugObserved = true
            scope.launch {
                ConfigStore.config(scope).map { it.isDebugModel }.distinctUntilChanged().collect { debug ->
                    if (debug) {
                        debugParser.setFileWriter(DebugFileUtil(File(filesDir, "debug_${System.currentTimeMillis()}.bin")))
                    } else {
                        debugParser.clean()
                    }
                }
            }
        }
        scope.launch {
            val address = ConfigStore.config().bleAddress
            if (address.isNotEmpty()) DynBluetoothManager.connectDevice(address)
        }
    }

    // ========== BLE ==========

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt = g
                connectResult?.complete(true)
                bleConnectionCallbacks.dispatch(true)
                g.discoverServices()
                startRssiPolling()
            } else if (g === gatt) {
                Log.d(TAG, "BLE disconnected: status=$status")
                closeGatt()
                connectResult?.complete(false)
                DynBluetoothManager.onBleDisconnectedFromService()
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) DynBluetoothManager.notifyServicesReady()
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            (pendingOperate as? SetNotifyOperate)?.deferred?.complete(status == BluetoothGatt.GATT_SUCCESS)
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            (pendingOperate as? WriteCharOperate)?.deferred?.complete(status == BluetoothGatt.GATT_SUCCESS)
        }

        override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) {
            val op = pendingOperate as? ReadRssiOperate ?: return
            if (status == BluetoothGatt.GATT_SUCCESS) op.deferred.complete(rssi)
            else op.deferred.completeExceptionally(IllegalStateException("read rssi failed: $status"))
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            bleDataReceivedCallbacks.dispatch(value)
        }
    }

    /**
     * 连接成功返回 true，失败或 10 秒超时返回 false；成功后保存设备地址
     */
    @SuppressLint("MissingPermission")
    suspend fun connectBle(address: String): Boolean {
        val adapter = getSystemService(BluetoothManager::class.java)?.adapter ?: return false
        closeGatt()
        val result = CompletableDeferred<Boolean>()
        connectResult = result
        gatt = adapter.getRemoteDevice(address)
            .connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        val connected = withTimeoutOrNull(10.seconds) { result.await() } == true
        if (connected) {
            ConfigStore.update { it.copy(bleAddress = address) }
        } else {
            closeGatt()
        }
        return connected
    }

    fun disconnectBle() {
        closeGatt()
    }

    @SuppressLint("MissingPermission")
    private fun closeGatt() {
        val g = gatt ?: return
        gatt = null
        rssiJob?.cancel()
        rssiJob = null
        // 正在等待的操作按失败结束
        pendingOperate?.deferred?.completeExceptionally(IllegalStateException("BLE disconnected"))
        g.disconnect()
        g.close()
        bleConnectionCallbacks.dispatch(false)
    }

    fun getSupportedGattServices(): List<BluetoothGattService>? = gatt?.services

    suspend fun setCharacteristicNotification(chr: BluetoothGattCharacteristic, enable: Boolean): Boolean =
        runOperate(SetNotifyOperate(chr, enable)) { awaitNotify(it) } ?: false

    suspend fun writeCharacteristic(chr: BluetoothGattCharacteristic, data: ByteArray): Boolean =
        runOperate(WriteCharOperate(chr, data)) { awaitWrite(it) } ?: false

    private fun startRssiPolling() {
        rssiJob?.cancel()
        rssiJob = scope.launch {
            while (isActive) {
                delay(1.seconds)
                runOperate(ReadRssiOperate()) { awaitRssi(it) }?.let { rssiUpdateCallbacks.dispatch(it) }
            }
        }
    }

    /**
     * 所有 GATT 操作排队依次执行，一次只有一个在等待结果；失败时返回 null
     */
    private suspend fun <T, O : BleOperate<T>> runOperate(op: O, await: suspend (O) -> T): T? =
        operateMutex.withLock {
            val g = gatt ?: return null
            pendingOperate = op
            try {
                // 启动失败且尚未完成的操作按失败结束，调用方不会一直等待
                if (!startOperate(op, g)) {
                    op.deferred.completeExceptionally(IllegalStateException("operate start failed"))
                }
                // 可取消的操作（读 RSSI）最多等待 1 秒，不让它堵住队列
                if (op.canCancel) withTimeoutOrNull(1.seconds) { await(op) } else await(op)
            } catch (e: Exception) {
                Log.w(TAG, "operate ${op.javaClass.simpleName} failed: ${e.message}")
                null
            } finally {
                pendingOperate = null
            }
        }

    // ========== TCP ==========

    private fun notifyTcpState(state: TcpState) = tcpStateCallbacks.dispatch(state)

    suspend fun connectTcp(host: String, port: Int) {
        if (tcpSocket != null) closeTcp()
        tcpHost = host
        tcpPort = port
        notifyTcpState(TcpState.Connecting)
        try {
            startTcp(true)
            notifyTcpState(TcpState.Connected)
        } catch (e: Exception) {
            Log.w(TAG, "TCP connect failed: ${e.message}")
            notifyTcpState(TcpState.Disconnected)
        }
    }

    /**
     * 打开 TCP 连接并开始监听，连接失败时抛出异常。
     * 首次连接（isFirst）由 connectTcp 报告状态，重连成功时在这里报告 Connected。
     */
    suspend fun startTcp(isFirst: Boolean) {
        val socket = withContext(Dispatchers.IO) { connectSocket(tcpHost, tcpPort) }
        tcpSocket = socket
        tcpWriter = socket.getOutputStream()
        tcpReader = socket.getInputStream()
        ioScope.launch {
            try {
                runTcpListen(this@DataHandleService)
            } catch (e: Exception) {
                Log.w(TAG, "TCP read failed: ${e.message}")
            }
            // 不是 closeTcp 关闭的连接（服务器断开或读取出错）自动重连
            if (tcpSocket === socket) reconnectTcp()
        }
        if (!isFirst) notifyTcpState(TcpState.Connected)
    }

    fun closeTcp() {
        val socket = tcpSocket
        tcpSocket = null
        tcpReader = null
        tcpWriter = null
        try {
            socket?.close()
        } catch (e: Exception) {
            Log.w(TAG, "TCP close failed: ${e.message}")
        }
        notifyTcpState(TcpState.Disconnected)
    }

    fun sendTcp(data: ByteArray) {
        val out = tcpWriter ?: return
        tcpSendScope.launch {
            try {
                out.write(data)
                out.flush()
            } catch (e: Exception) {
                Log.w(TAG, "TCP send failed: ${e.message}")
            }
        }
    }
}
