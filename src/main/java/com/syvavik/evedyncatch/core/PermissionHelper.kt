/*
 * Runs a startup chain of checks: runtime permissions first, then Bluetooth LE support and
 * enablement, then the battery-optimization exemption, ending in a success flag and a broadcast.
 * registerLauncher must run on a ComponentActivity before checkPermissions, because every launcher
 * is lateinit, and MainActivity.instance must exist because most steps read it. checkPermissions
 * starts the chain, and each launcher callback moves it to the next step. A denied permission
 * loops through a suspending dialog until it is granted or the user exits. The outcome is
 * published through two StateFlows: a success flag and a denial message.
 */
package com.syvavik.evedyncatch.core

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.syvavik.evedyncatch.MainActivity
import com.syvavik.evedyncatch.R
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * 简洁版权限管理工具类
 * 提供权限检查、循环申请和设置页跳转功能
 */
object PermissionHelper {
    private const val TAG = "PermissionHelper"

    // UI 状态
    private val _permissionSuccess = MutableStateFlow(false)
    /**
     * Starts false; setSuccess sets it true, and setError sets it back to false.
     */
    val permissionSuccess: StateFlow<Boolean> = _permissionSuccess.asStateFlow()

    /**
     * An empty string means no error; setError fills it from a string resource and setSuccess
     * clears it.
     */
    private val _permissionDeniedMessage = MutableStateFlow("")
    val permissionDeniedMessage: StateFlow<String> = _permissionDeniedMessage.asStateFlow()

    // 服务状态广播 Action
    const val ACTION_PERMISSIONS_GRANTED = "com.syvavik.evedyncatch.action.PERMISSIONS_GRANTED"

    /**
     * setPackage limits delivery to receivers inside this app's own package.
     */
    private fun notifyServicePermissionsGranted(context: android.content.Context) {
        val intent = Intent(ACTION_PERMISSIONS_GRANTED).apply {
            setPackage(context.packageName)
        }
        context.sendBroadcast(intent)
        Log.d(TAG, "Sent PERMISSIONS_GRANTED broadcast to DataHandleService")
    }

    private fun setError(resId: Int) {
        _permissionSuccess.value = false
        // Error text is resolved through MainActivity.instance, so this needs that instance
        // to exist.
        _permissionDeniedMessage.value = MainActivity.instance.getString(resId)
    }

    private fun setSuccess() {
        _permissionSuccess.value = true
        _permissionDeniedMessage.value = ""
        // Runs every time setSuccess does, so calling checkPermissions again after success sends
        // the broadcast again.
        notifyServicePermissionsGranted(MainActivity.instance)
    }

    private lateinit var permissionLauncher: ActivityResultLauncher<String>
    private lateinit var appSettingsLauncher: ActivityResultLauncher<Intent>
    private lateinit var enableBluetoothLauncher: ActivityResultLauncher<Intent>
    private lateinit var requestPermissionLauncher: ActivityResultLauncher<Array<String>>
    private lateinit var batteryOptimizationLauncher: ActivityResultLauncher<Intent>
    /**
     * One-shot resume hook, replaced each time a dialog's positive button is tapped; both
     * permissionLauncher and appSettingsLauncher call it, so whichever screen returns wakes the
     * waiting coroutine. Until a dialog sets it, calling it does nothing.
     */
    private var deniedPermissionReturned: () -> Unit = {}

    /**
     * Order matters only for the initial filter; the denial loop follows the order of the result
     * map.
     */
    private val REQUIRED_PERMISSIONS = arrayOf(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.POST_NOTIFICATIONS,
        Manifest.permission.ACCESS_FINE_LOCATION
    )

    /**
     * No LE feature or no adapter ends the chain with ble_no_support; otherwise the adapter goes
     * to DynBluetoothManager.initAdapter and the chain either asks to enable Bluetooth or moves on
     * to the battery step.
     */
    private fun checkBluetooth() {
        val activity = MainActivity.instance
        if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            setError(R.string.ble_no_support)
        } else {
            val bluetoothManager = activity.getSystemService(BluetoothManager::class.java)
            val bluetoothAdapter = bluetoothManager?.adapter
            if (bluetoothAdapter == null) {
                setError(R.string.ble_no_support)
            } else {
                DynBluetoothManager.initAdapter(bluetoothAdapter)
                if (!bluetoothAdapter.isEnabled) {
                    // The answer comes back through enableBluetoothLauncher, which calls
                    // checkBluetooth again on RESULT_OK, so initAdapter runs a second time on that
                    // pass.
                    enableBluetoothLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                } else {
                    // Bluetooth enabled, check battery optimization
                    checkBatteryOptimization()
                }
            }
        }
    }

    private fun checkBatteryOptimization() {
        val activity = MainActivity.instance
        val powerManager = activity.getSystemService(android.content.Context.POWER_SERVICE) as PowerManager
        // If the exemption is already held, the chain finishes without showing the system request.
        if (powerManager.isIgnoringBatteryOptimizations(activity.packageName)) {
            // Already ignored, success
            setSuccess()
        } else {
            // Request to ignore battery optimizations
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            // The request action needs a package: URI naming this app as its target.
            intent.data = Uri.parse("package:${activity.packageName}")
            batteryOptimizationLauncher.launch(intent)
        }
    }

    /**
     * Suspends until the user acts on a non-cancelable dialog, then returns whether the permission
     * is granted after the user comes back. Choosing Exit cancels the coroutine instead of
     * returning.
     */
    private suspend fun ComponentActivity.handlePermissionDenied(permission: String) =
        suspendCancellableCoroutine<Boolean> { continuation ->
            val permanentlyDenied = !shouldShowRequestPermissionRationale(permission)
            val dialog = AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getPermissionTitle(permission))
                .setMessage(getPermissionMessage(permission, permanentlyDenied))
                .setPositiveButton(if (permanentlyDenied) "去设置" else "重新授权") { _, _ ->
                    // 授权框或设置页返回后，按该权限当前是否已授予恢复协程
                    deniedPermissionReturned = {
                        if (continuation.isActive) {
                            // Reads the live permission state rather than the launcher's result,
                            // so a grant made on the settings page also counts. The isActive check
                            // stops a second resume if the hook fires after cancellation.
                            continuation.resume(ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED)
                        }
                    }
                    if (!permanentlyDenied) {
                        permissionLauncher.launch(permission)
                    } else {
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        intent.data = Uri.fromParts("package", packageName, null)
                        appSettingsLauncher.launch(intent)
                    }
                }
                .setNegativeButton("退出") { _, _ ->
                    // 用户选择退出：结束申请流程并关闭页面
                    continuation.cancel()
                    // Cancelling makes the loop in requestPermissionLauncher end with a
                    // CancellationException, so checkBluetooth is never reached.
                    finish()
                }
                .create()

            dialog.show()

            // 如果协程被取消，关闭对话框
            continuation.invokeOnCancellation {
                // This also runs when lifecycleScope cancels the coroutine because the activity
                // was destroyed, so the dialog is not left behind.
                dialog.dismiss()
            }
        }

    /**
     * Any permission outside the four known ones gets the generic title.
     */
    private fun getPermissionTitle(permission: String): String {
        return when (permission) {
            Manifest.permission.BLUETOOTH_SCAN -> "需要蓝牙扫描权限"
            Manifest.permission.BLUETOOTH_CONNECT -> "需要蓝牙连接权限"
            Manifest.permission.POST_NOTIFICATIONS -> "需要通知权限"
            Manifest.permission.ACCESS_FINE_LOCATION -> "需要位置信息权限"
            else -> "需要权限"
        }
    }

    /**
     * The text switches between a retry hint and a go-to-settings hint depending on
     * permanentlyDenied.
     */
    private fun getPermissionMessage(permission: String, permanentlyDenied: Boolean): String {
        return when (permission) {
            Manifest.permission.BLUETOOTH_SCAN ->
                if (permanentlyDenied) "扫描附近蓝牙设备需要该权限，但已被永久拒绝，请前往设置开启。"
                else "扫描附近蓝牙设备需要该权限，否则无法发现设备。"
            Manifest.permission.BLUETOOTH_CONNECT ->
                if (permanentlyDenied) "连接蓝牙设备需要该权限，但已被永久拒绝，请前往设置开启。"
                else "连接蓝牙设备需要该权限，否则无法建立连接。"
            Manifest.permission.POST_NOTIFICATIONS ->
                if (permanentlyDenied) "通知权限已被永久拒绝，请前往设置开启。"
                else "需要通知权限来显示重要信息。"
            Manifest.permission.ACCESS_FINE_LOCATION ->
                if (permanentlyDenied) "扫描蓝牙需要位置权限，但已被永久拒绝，请前往设置开启。"
                else "扫描蓝牙需要位置权限（系统要求）。"
            else -> "需要权限"
        }
    }

    /**
     * registerForActivityResult has to be called before the activity reaches STARTED, so this
     * belongs in activity setup. Each launcher is tied to the activity passed in.
     */
    fun registerLauncher(activity: ComponentActivity) {
        permissionLauncher = activity.registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            deniedPermissionReturned()
        }

        appSettingsLauncher = activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { _ ->
            deniedPermissionReturned()
        }

        requestPermissionLauncher = activity.registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { map ->
            activity.lifecycleScope.launch {
                // Permissions are handled one at a time. For example, with {BLUETOOTH_SCAN=false,
                // BLUETOOTH_CONNECT=true}, the SCAN dialog repeats until it is granted, CONNECT is
                // skipped, and then Bluetooth is checked.
                for ((permission, granted) in map) {
                    var result = granted
                    while (!result) {
                        result = activity.handlePermissionDenied(permission)
                    }
                }
                // Reached only after every requested permission has been granted.
                checkBluetooth()
            }
        }

        enableBluetoothLauncher = activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Runs the full check again instead of jumping to the battery step, so the adapter
                // is re-validated.
                checkBluetooth()
            } else {
                // Declining to enable Bluetooth ends the chain with an error; nothing here
                // retries.
                setError(R.string.ble_no_enabled)
            }
        }

        batteryOptimizationLauncher = activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { _ ->
            // Check again if battery optimization is ignored
            val powerManager = activity.getSystemService(android.content.Context.POWER_SERVICE) as PowerManager
            // The result code is ignored; the current state is read again from PowerManager
            // instead.
            if (powerManager.isIgnoringBatteryOptimizations(activity.packageName)) {
                Log.d(TAG, "Battery optimization disabled for app")
            } else {
                Log.w(TAG, "Battery optimization still enabled - service may be killed when screen off")
            }
            // Whether granted or not, proceed
            setSuccess()
        }
    }

    /**
     * Entry point. Only missing permissions are requested; for example, if just POST_NOTIFICATIONS
     * is missing, a one-element array is launched. If nothing is missing, the chain goes straight
     * to Bluetooth.
     */
    fun checkPermissions() {
        val activity = MainActivity.instance
        val notGrantedPermissions = REQUIRED_PERMISSIONS.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (notGrantedPermissions.isEmpty()) {
            checkBluetooth()
        } else {
            requestPermissionLauncher.launch(notGrantedPermissions.toTypedArray())
        }
    }
}
