package com.syvavik.evedyncatch.core

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.SystemClock
import android.util.Log

import com.syvavik.evedyncatch.model.DynBluetoothDevice

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object DynBluetoothManager {
	private const val TAG = "DynBluetoothManager"

	private lateinit var adapter: BluetoothAdapter

	private val SERVICE_UUID = UUID.fromString("a6ed0201-d344-460a-8075-b9e8ec90d71b")
	private val RECEIVE_CHAR_UUID = UUID.fromString("a6ed0202-d344-460a-8075-b9e8ec90d71b")
	private val SEND_CHAR_UUID = UUID.fromString("a6ed0203-d344-460a-8075-b9e8ec90d71b")

	private var mainGattService: BluetoothGattService? = null
	private var receiveCharacteristic: BluetoothGattCharacteristic? = null
	private var sendCharacteristic: BluetoothGattCharacteristic? = null

	// Bluetooth service binding
	@Volatile
	private var serviceConnection: ServiceConnection? = null
	@Volatile
	private var isServiceBound = false
	@Volatile
	private var dataHandleService: DataHandleService? = null
	@Volatile
	private var boundContext: Context? = null

	/**
	 * SupervisorJob keeps a failing child from cancelling the scan consumer or the ticker.
	 * Launched work runs on the main thread.
	 */
	private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

	// Scan results are queued here and processed one by one
	private val scanChannel = Channel<DynBluetoothDevice>(Channel.UNLIMITED)
	/**
	 * Serializes writes to _deviceMap from scan handling, RSSI updates and clearDevices.
	 * getScannedDevices reads without it.
	 */
	private val deviceListMutex = Mutex()

	// Scanned devices storage (using ConcurrentHashMap: address as key)
	private val _deviceMap: ConcurrentHashMap<String, DynBluetoothDevice> = ConcurrentHashMap()

	// Callback for updating device list in UI
	private val deviceListCallbacks = CopyOnWriteArrayList<(List<DynBluetoothDevice>) -> Unit>()
	// Callback for scanning state changes
	private val scanStateCallbacks = CopyOnWriteArrayList<(Boolean) -> Unit>()
	// Callback for BLE connection state changes
	private val bleConnectedStateCallbacks = CopyOnWriteArrayList<(Boolean) -> Unit>()
	// Callback for selected device changes
	private val selectedDeviceCallbacks = CopyOnWriteArrayList<(DynBluetoothDevice?) -> Unit>()
	// Callback for BLE state changes
	private val bleStateCallbacks = CopyOnWriteArrayList<(BleState) -> Unit>()
	// Scanning state (for quick access)
	@Volatile
	private var _isScanning: Boolean = false
	val isScanning: Boolean get() = _isScanning

	// Selected device for connection (only one at a time)
	@Volatile
	private var _selectedDeviceValue: DynBluetoothDevice? = null
	val selectedDeviceValue: DynBluetoothDevice? get() = _selectedDeviceValue
	@Volatile
	private var _selectedDeviceRssiValue: Int? = null
	val selectedDeviceRssiValue: Int? get() = _selectedDeviceRssiValue
	@Volatile
	private var _bleConnectedStateValue: Boolean = false
	val bleConnectedStateValue: Boolean get() = _bleConnectedStateValue
	@Volatile
	private var _bleStateValue: BleState = BleState.Idle
	val bleStateValue: BleState get() = _bleStateValue
	
	@Volatile
    private var selectedDeviceAddress: String? = null

	// Called by DataHandleService when the BLE connection state changes
	private val bleConnectionCallback: (Boolean) -> Unit = { isConnected ->
		_bleConnectedStateValue = isConnected
		bleConnectedStateCallbacks.forEach { callback ->
			try {
				callback(isConnected)
			} catch (e: Exception) {
				Log.e(TAG, "Error in bleConnectedStateCallback", e)
			}
		}
	}

	/**
	 * The state is stored first, then each listener runs on the caller's thread. A throwing
	 * listener is logged and the rest still run.
	 */
	internal fun notifyBleState(state: BleState) {
		_bleStateValue = state
		bleStateCallbacks.forEach { callback ->
			try {
				callback(state)
			} catch (e: Exception) {
				Log.e(TAG, "Error in bleStateCallback", e)
			}
		}
	}

	internal fun rssiUpdateCallback(rssi: Int) {
		_selectedDeviceRssiValue = rssi
		// With no device selected, only the raw RSSI is stored and no callbacks fire.
		_selectedDeviceValue?.let { device ->
			_selectedDeviceValue = device.copy(rssi = rssi)
			selectedDeviceCallbacks.forEach { callback ->
				try {
					callback(_selectedDeviceValue)
				} catch (e: Exception) {
					Log.e(TAG, "Error in selectedDeviceCallback during RSSI update", e)
				}
			}
			// The map update is launched because it needs the mutex. It runs after the selection
			// callbacks above.
			scope.launch { updateDeviceRssi(selectedDeviceAddress, rssi) }
		}
	}

	// CompletableDeferred for waiting for services discovery
	// reset on each new connection
	private var servicesReady = CompletableDeferred<Unit>()
	private var receiverReady = CompletableDeferred<Unit>()
	private var senderReady = CompletableDeferred<Unit>()

	private fun resetBleSessionState() {
		mainGattService = null
		receiveCharacteristic = null
		sendCharacteristic = null
		servicesReady = CompletableDeferred()
		receiverReady = CompletableDeferred()
		senderReady = CompletableDeferred()
	}

	private fun notifyDeviceListUpdate() {
		val list = getScannedDevices()
		deviceListCallbacks.forEach { callback ->
			try {
				callback(list)
			} catch (e: Exception) {
				Log.e(TAG, "Error in deviceListCallback", e)
			}
		}
	}

	// BLE scan callback for modern Android (API 21+)
	private val scanCallback = object : ScanCallback() {
		override fun onScanResult(callbackType: Int, result: ScanResult) {
			Log.d(TAG, "onScanResult: callbackType=$callbackType, device=${result.device.address}, rssi=${result.rssi}")
			val dynBluetoothDevice = DynBluetoothDevice.fromScanResult(result)
			// trySend on an unlimited channel neither suspends nor drops while the channel is
			// open, so the scanner thread is never blocked.
			scanChannel.trySend(dynBluetoothDevice)
		}

		// With the non-zero report delay set in startScan, results arrive here in batches rather
		// than through onScanResult.
		override fun onBatchScanResults(results: List<ScanResult>) {
			Log.d(TAG, "onBatchScanResults: ${results.size} devices found")
			results.forEach { result ->
				val name = result.device.name
				val scName = result.scanRecord?.deviceName
				Log.d(TAG, "onBatchScanResults: name=$name $scName, rssi=${result.rssi}")
				val dynBluetoothDevice = DynBluetoothDevice.fromScanResult(result)
				scanChannel.trySend(dynBluetoothDevice)
			}
		}

		override fun onScanFailed(errorCode: Int) {
			Log.e(TAG, "onScanFailed: errorCode=$errorCode")
		}
	}

	init {
		scope.launch {
			// The channel is never closed, so this loop ends only if scope is cancelled.
			for (dev in scanChannel) {
				Log.d(TAG, "onScanChange: received device from channel: ${dev.address} (${dev.name}), rssi=${dev.rssi}")
				handleScannedDevice(dev)
			}
		}
		scope.launch {
			// Device list callbacks fire every second whether or not anything changed.
			while(isActive) {
				delay(1.seconds)
				notifyDeviceListUpdate()
			}
		}
	}

	/**
	 * Get current scanned device list
	 * Sorted by signal strength (rssi) from strongest to weakest
	 */
	fun getScannedDevices(): List<DynBluetoothDevice> {
		// Devices with equal rssi keep the map's iteration order, which is not defined.
		return _deviceMap.values.sortedByDescending { it.rssi }
	}

	// ========== Callback Registration Methods ==========

	/**
	 * Register a callback to receive updates of the device list
	 * Callback is called every second and when the devices are cleared
	 */
	fun registerDeviceListCallback(callback: (List<DynBluetoothDevice>) -> Unit) {
		deviceListCallbacks.add(callback)
	}

	/**
	 * Unregister a device list callback
	 */
	fun unregisterDeviceListCallback(callback: (List<DynBluetoothDevice>) -> Unit) {
		deviceListCallbacks.remove(callback)
	}

	/**
	 * Register a callback to receive scanning state changes
	 * Callback will be called when scanning starts/stops
	 */
	fun registerScanStateCallback(callback: (Boolean) -> Unit) {
		scanStateCallbacks.add(callback)
	}

	/**
	 * Unregister a scanning state callback
	 */
	fun unregisterScanStateCallback(callback: (Boolean) -> Unit) {
		scanStateCallbacks.remove(callback)
	}

	/**
	 * Register a callback to receive BLE connection state changes
	 * Callback will be called when connection state changes
	 */
	fun registerBleConnectedStateCallback(callback: (Boolean) -> Unit) {
		bleConnectedStateCallbacks.add(callback)
	}

	/**
	 * Unregister a BLE connection state callback
	 */
	fun unregisterBleConnectedStateCallback(callback: (Boolean) -> Unit) {
		bleConnectedStateCallbacks.remove(callback)
	}

	fun registerBleStateCallback(callback: (BleState) -> Unit) {
		bleStateCallbacks.add(callback)
	}

	fun unregisterBleStateCallback(callback: (BleState) -> Unit) {
		bleStateCallbacks.remove(callback)
	}

	/**
	 * Register a callback to receive selected device changes
	 * Callback will be called when device selection changes
	 */
	fun registerSelectedDeviceCallback(callback: (DynBluetoothDevice?) -> Unit) {
		selectedDeviceCallbacks.add(callback)
	}

	/**
	 * Unregister a selected device callback
	 */
	fun unregisterSelectedDeviceCallback(callback: (DynBluetoothDevice?) -> Unit) {
		selectedDeviceCallbacks.remove(callback)
	}

	/**
	 * Called when scan finds one device, invoke cb with that device
	 */
	private var onDeviceFoundListener: (DynBluetoothDevice) -> Unit = {}
	fun onScanDevice(f: (DynBluetoothDevice) -> Unit = {}) {
		onDeviceFoundListener = f
	}

	/**
	 * Start BLE scanning for DYN devices
	 * @param filter Optional list of scan filters (default: all devices)
	 */
	@SuppressLint("MissingPermission")
	fun startScan(
		filter: List<ScanFilter> = emptyList(),
	) {
		// A null scanner means nothing starts and no scan-state callback fires.
		val scanner: BluetoothLeScanner = adapter.bluetoothLeScanner ?: run {
			Log.e(TAG, "BluetoothLeScanner is null, bluetooth might be disabled")
			return
		}

		// Stopping first keeps scanCallback from being registered twice. It also emits false
		// before the true below.
		stopScan()

		// Configure scan settings for faster device discovery
		val scanSettings = ScanSettings.Builder()
			.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
			.setReportDelay(100) // Report results every 100ms
			.build()

		Log.d(TAG, "Starting BLE scan with LOW_LATENCY mode")
		scanner.startScan(filter, scanSettings, scanCallback)

		// Cancel any ongoing classic Bluetooth discovery
		if (adapter.isDiscovering) {
			adapter.cancelDiscovery()
		}
		_isScanning = true
		notifyScanStateChange(true)
		Log.d(TAG, "Started classic Bluetooth discovery")
	}

	private fun notifyScanStateChange(isScanning: Boolean) {
		scanStateCallbacks.forEach { callback ->
			try {
				callback(isScanning)
			} catch (e: Exception) {
				Log.e(TAG, "Error in scanStateCallback", e)
			}
		}
	}

	/**
	 * Stop BLE scanning
	 */
	@SuppressLint("MissingPermission")
	fun stopScan() {
		adapter.bluetoothLeScanner?.let { scanner ->
			scanner.stopScan(scanCallback)
			Log.d(TAG, "Stopped BLE scan")
		}
		if (adapter.isDiscovering) {
			adapter.cancelDiscovery()
			Log.d(TAG, "Stopped classic Bluetooth discovery")
		}
		_isScanning = false
		notifyScanStateChange(false)
	}

	private suspend fun handleScannedDevice(device: DynBluetoothDevice) {
		deviceListMutex.withLock {
			val bleDeviceName = device.name ?: device.scanName
			// Only devices whose name starts with "DYN" are stored, with the advertised scan name
			// as fallback. Other devices are dropped without any callback.
			if (bleDeviceName?.startsWith("DYN") == true) {
				Log.d(TAG, "handleScannedDevice: on device found: ${device.address} (${device.name}), rssi=${device.rssi}")
				// if previous rssi exist, update value without changing address key
				_deviceMap[device.address]?.let { prevDevice ->
					_deviceMap[device.address] = prevDevice.copy(
						rssi = device.rssi,
						scanName = device.scanName ?: prevDevice.scanName,
						lastSeen = SystemClock.elapsedRealtime(),
						txPowerLevel = device.txPowerLevel ?: prevDevice.txPowerLevel,
						isConnectable = device.isConnectable,
						serviceUuids = device.serviceUuids.ifEmpty { prevDevice.serviceUuids },
						manufacturerSpecificData = device.manufacturerSpecificData.ifEmpty { prevDevice.manufacturerSpecificData },
					)
				} ?: run {
					_deviceMap[device.address] = device
				}
				// Expiry runs only when a matching device is seen, so stale entries remain until
				// the next match.
				cleanupExpiredDevices()
				// The listener gets the merged entry. It falls back to the raw device if cleanup
				// has just removed the entry.
				onDeviceFoundListener(_deviceMap[device.address] ?: device)
			}
		}
	}

	private fun cleanupExpiredDevices() {
		val now = SystemClock.elapsedRealtime()
		_deviceMap.entries.removeIf { entry ->
			val dev = entry.value
			// Entries unseen for more than 10 000 ms are dropped. For example, lastSeen 5 000 and
			// now 15 001 removes the entry.
			now - dev.lastSeen > 10 * 1000L
		}
		Log.d(TAG, "cleanupExpiredDevices: aft: ${_deviceMap.size}")
	}

	/**
	 * Only an address already in the map is updated, and a null or unknown address is ignored.
	 * Refreshing lastSeen keeps the selected device from expiring while RSSI updates arrive.
	 */
	internal suspend fun updateDeviceRssi(address: String?, rssi: Int) {
		deviceListMutex.withLock {
			address?.let { addr ->
				_deviceMap[addr]?.let { device ->
					_deviceMap[addr] = device.copy(rssi = rssi, lastSeen = SystemClock.elapsedRealtime())
				}
			}
		}
	}

	/**
	 * Clear all scanned devices
	 */
	suspend fun clearDevices() {
		deviceListMutex.withLock {
			_deviceMap.clear()
			selectedDeviceAddress = null
			notifyDeviceListUpdate()
		}
	}

	/**
	 * Select a device for connection
	 * @param device The device to select
	 */
	fun selectDevice(device: DynBluetoothDevice) {
		_selectedDeviceValue = device
		selectedDeviceAddress = device.address
		selectedDeviceCallbacks.forEach { callback ->
			try {
				callback(device)
			} catch (e: Exception) {
				Log.e(TAG, "Error in selectedDeviceCallback", e)
			}
		}
		Log.d(TAG, "Device selected: ${device.address} (${device.displayName})")
	}

	/**
	 * Select a device by address
	 * @param address The device address to select
	 */
	fun selectDevice(address: String) {
		// An address missing from the map leaves the selected device null but still sets the
		// address, so connectSelectedDevice can connect to it.
		_selectedDeviceValue = _deviceMap[address]
		selectedDeviceAddress = address
		selectedDeviceCallbacks.forEach { callback ->
			try {
				callback(_selectedDeviceValue)
			} catch (e: Exception) {
				Log.e(TAG, "Error in selectedDeviceCallback", e)
			}
		}
		Log.d(TAG, "Device selected by address: $address")
	}

	/**
	 * Clear the selected device
	 */
	fun clearSelection() {
		_selectedDeviceValue = null
		selectedDeviceAddress = null
		_selectedDeviceRssiValue = null
		selectedDeviceCallbacks.forEach { callback ->
			try {
				callback(null)
			} catch (e: Exception) {
				Log.e(TAG, "Error in selectedDeviceCallback", e)
			}
		}
	}

	/**
	 * Connect to the currently selected device
	 * @return true if connected successfully, false otherwise
	 */
	@SuppressLint("MissingPermission")
	suspend fun connectSelectedDevice(): Boolean {
		val address = selectedDeviceAddress ?: run {
			Log.w(TAG, "No device selected for connection")
			return false
		}
		return connectDevice(address)
	}

	/**
	 * Connect to a BLE device explicitly (outside onScanDevice callback)
	 * Waits for services discovery, then initializes receiver and sender characteristics.
	 * Retries connection up to [retry] times with delays between attempts.
	 *
	 * @param address Device address to connect to
	 * @param retry Maximum number of connection attempts (default: 3)
	 * @return true if connected successfully, false otherwise
	 */
	suspend fun connectDevice(address: String, retry: Int = 3): Boolean {
		selectDevice(address)
		notifyBleState(BleState.Connecting)
		// Each attempt starts with fresh deferreds, so a signal from an earlier attempt cannot
		// satisfy this one. A failed connectBle backs off 500, 1000 and 1500 ms for the default 3
		// retries. A timeout or characteristic failure waits 1 s instead. With retry 0 no attempt
		// is made and false is returned.
		repeat(retry) { attempt ->
			resetBleSessionState()
			if (dataHandleService?.connectBle(address) != true) {
				delay(((attempt + 1) * 500L).milliseconds)
			} else {
				try {
					// servicesReady completes only through notifyServicesReady. Without that call
					// the attempt times out after 10 s and the timeout exception is caught below
					// as a failed attempt.
					withTimeout(10.seconds) {
						servicesReady.await()
					}
					// A failed check in getReceiverCharacteristic throws IllegalStateException,
					// which is also caught below and counted as a failed attempt.
					initDefaultCharacteristic()
					// repeat is inline, so this returns from connectDevice. No new state is
					// emitted here because ServicesReady was already reported by
					// notifyServicesReady.
					return true
				} catch (e: Exception) {
					Log.w(TAG, "connect retry $attempt failed: ${e.message}")
					delay(1.seconds)
				}
			}
		}
		// Idle is reported only after every attempt has failed.
		notifyBleState(BleState.Idle)
		return false
	}

	/**
	 * Connect to a BLE device explicitly (outside onScanDevice callback)
	 */
	suspend fun connectDevice(device: DynBluetoothDevice): Boolean {
		// The address overload called next selects again from the map, so the value set here is
		// replaced by the map entry (null if the address is not stored) and selection callbacks
		// fire twice.
		selectDevice(device)
		return connectDevice(device.address)
	}

	/**
	 * Session state is reset and Idle reported before the service is asked to disconnect.
	 */
	fun disconnectDevice() {
		onBleDisconnectedFromService()
		dataHandleService?.disconnectBle()
	}

	fun onBleDisconnectedFromService() {
		resetBleSessionState()
		notifyBleState(BleState.Idle)
	}

	suspend fun getCatchService(): BluetoothGattService? {
		// The service is cached until resetBleSessionState. A missing service is not cached, so
		// the next call searches again after services are ready.
		mainGattService?.let { return it }
		servicesReady.await()
		val services = dataHandleService?.getSupportedGattServices() ?: return null
		mainGattService = services.firstOrNull { svc ->
			svc.uuid == SERVICE_UUID
		}
		if (mainGattService == null) {
			Log.w(TAG, "Catch Service not found")
		}
		return mainGattService
	}

	@SuppressLint("MissingPermission")
	suspend fun getReceiverCharacteristic(): BluetoothGattCharacteristic? {
		// The call waits for the current session's services. It throws IllegalStateException if
		// the characteristic cannot notify or registration fails. The characteristic is cached
		// only after notifications are enabled.
		receiverReady.await()
		receiveCharacteristic?.let { return receiveCharacteristic }
		getCatchService()?.getCharacteristic(RECEIVE_CHAR_UUID)?.also { chr ->
			val ok = ((chr.properties and (BluetoothGattCharacteristic.PROPERTY_NOTIFY or
					BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0)
			check(ok) { "Receiver not notifiable" }
			val success = dataHandleService?.setCharacteristicNotification(chr, true)
			check(success == true) { "Receiver notify register failed" }
			receiveCharacteristic = chr
		} ?: return null
		return receiveCharacteristic
	}

	suspend fun getSenderCharacteristic(): BluetoothGattCharacteristic? {
		senderReady.await()
		sendCharacteristic?.let { return sendCharacteristic }
		getCatchService()?.getCharacteristic(SEND_CHAR_UUID)?.also { chr ->
			sendCharacteristic = chr
		} ?: return null
		return sendCharacteristic
	}

	suspend fun initDefaultCharacteristic() {
		getReceiverCharacteristic()
		getSenderCharacteristic()
	}

	@SuppressLint("MissingPermission")
	suspend fun writeCharacteristic(data: ByteArray): Boolean {
		// Returns false until the sender characteristic has been resolved for this session.
		val ch = sendCharacteristic ?: return false
		return dataHandleService?.writeCharacteristic(ch, data) ?: false
	}

	fun initAdapter(bluetoothAdapter: BluetoothAdapter) {
		adapter = bluetoothAdapter
		Log.d(TAG, "BluetoothAdapter initialized")
	}

	fun notifyServicesReady() {
		// The isCompleted guards make repeated calls harmless.
		if (!servicesReady.isCompleted) servicesReady.complete(Unit)
		if (!receiverReady.isCompleted) receiverReady.complete(Unit)
		if (!senderReady.isCompleted) senderReady.complete(Unit)
		notifyBleState(BleState.ServicesReady)
		// connectDevice also calls initDefaultCharacteristic, and both paths reuse the cached
		// characteristics.
		if (receiveCharacteristic == null || sendCharacteristic == null) {
			scope.launch {
				try {
					initDefaultCharacteristic()
					Log.d(TAG, "Default characteristics initialized after services ready")
				} catch (e: Exception) {
					Log.e(TAG, "Failed to initialize default characteristics", e)
				}
			}
		}
	}

	sealed class BleState {
		data object Idle : BleState()
		data object Connecting : BleState()
		data object Connected : BleState()
		data object ServicesReady : BleState()
	}

	/**
	 * Bind to the DataHandleService (call when Activity/Fragment starts)
	 */
	fun bindService(context: Context) {
		// A second call while bound is ignored. The application context is used so the binding
		// does not hold the caller.
		if (isServiceBound) {
			Log.d(TAG, "Service already bound")
			return
		}
		boundContext = context.applicationContext
		serviceConnection = object : ServiceConnection {
			override fun onServiceConnected(name: ComponentName, binder: IBinder) {
				// The cast holds only for a binder returned by DataHandleService itself.
				val localBinder = binder as DataHandleService.LocalBinder
				dataHandleService = localBinder.getService()
				isServiceBound = true
				// Connected here reflects the service binding, before any BLE link exists.
				notifyBleState(BleState.Connected)
				Log.d(TAG, "DataHandleService connected")
				// Callbacks are registered after dataHandleService is set, since
				// setupServiceCallbacks reads it.
				setupServiceCallbacks()
			}

			override fun onServiceDisconnected(name: ComponentName) {
				// The binding itself stays until unbindService, and Android reconnects it when the
				// service comes back.
				dataHandleService = null
				onBleDisconnectedFromService()
				_bleConnectedStateValue = false
				bleConnectedStateCallbacks.forEach { callback ->
					try {
						callback(false)
					} catch (e: Exception) {
						Log.e(TAG, "Error in bleConnectedStateCallback", e)
					}
				}
				Log.d(TAG, "DataHandleService disconnected")
			}
		}

		val intent = Intent(context.applicationContext, DataHandleService::class.java)
		val bound = context.applicationContext.bindService(
			intent,
			serviceConnection!!,
			Context.BIND_AUTO_CREATE,
		)
		// The binding stands from here, before the connection arrives. Clearing the state on failure
		// lets a later bindService try again.
		isServiceBound = bound
		if (!bound) {
			Log.e(TAG, "Failed to bind to DataHandleService")
			serviceConnection = null
			boundContext = null
		}
	}

	/**
	 * Unbind from the DataHandleService (call when Activity/Fragment stops)
	 */
	fun unbindService(context: Context) {
		// Unbinding goes through the context saved at bind time, not the argument.
		val conn = serviceConnection ?: return
		val ctx = boundContext ?: return
		if (!isServiceBound) {
			Log.d(TAG, "Service not bound, skip unbind")
			return
		}

		// Listeners are removed before unbinding, so no further connection or RSSI events arrive.
		dataHandleService?.unregisterBleConnectionCallback(bleConnectionCallback)
		dataHandleService?.unregisterRssiUpdateCallback(::rssiUpdateCallback)

		try {
			ctx.unbindService(conn)
			Log.d(TAG, "Service unbound successfully")
		} catch (e: IllegalArgumentException) {
			Log.w(TAG, "Service not registered, may have been unbound already: ${e.message}")
		} catch (e: Exception) {
			Log.e(TAG, "Error unbinding service", e)
		}
		serviceConnection = null
		isServiceBound = false
		dataHandleService = null
		boundContext = null
	}

	internal fun setupServiceCallbacks() {
		Log.d(TAG, "setupServiceCallbacks: setting up BLE connection and RSSI callbacks")
		dataHandleService?.let { service ->
			service.apply {
				registerBleConnectionCallback(bleConnectionCallback)
				registerRssiUpdateCallback(::rssiUpdateCallback)
			}
		}
	}
}
