/*
 * Checks under Robolectric that starting the app with permissions granted but Bluetooth off first
 * launches the system request to enable Bluetooth. Declining it leaves the Bluetooth-off error on
 * screen, and once the adapter reports enabled, pressing retry moves on to the main page with its
 * send-marker button.
 */
package com.syvavik.evedyncatch.ui

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.syvavik.evedyncatch.TestHost
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 2: Bluetooth off asks to enable it and shows ble_no_enabled; trying again with it on reaches the main page. */
@RunWith(RobolectricTestRunner::class)
class PermissionTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun bluetoothOffShowsErrorUntilRetried() {
        TestHost.grantPermissions()
        TestHost.bluetooth(enabled = false)
        TestHost.serveService()
        val activity = TestHost.startApp().get()

        // Robolectric records the enable request instead of showing a system dialog, and answering
        // it with RESULT_CANCELED plays the user declining.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.action)
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null)
        rule.onNodeWithText("蓝牙未开启，请开启蓝牙后重试").assertIsDisplayed()

        TestHost.bluetooth(enabled = true)
        rule.onNodeWithText("重试").performClick()
        rule.onNodeWithText("发送标记").assertIsDisplayed()
    }
}
