/*
 * Drives the settings page's Bluetooth LE scan: seen() pushes batch results straight into the
 * app's scan callback. The test checks that DYN devices are listed strongest first and the
 * phone-named one is left out, and that a device unseen for over ten seconds drops out. It also
 * checks that connecting one opens a GATT link, writes the get-SN frame and shows the polled
 * signal strength.
 */
package com.syvavik.evedyncatch.ui

import android.bluetooth.le.ScanResult
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.syvavik.evedyncatch.DynDevice
import com.syvavik.evedyncatch.TestHost
import com.syvavik.evedyncatch.TestHost.waitFor
import com.syvavik.evedyncatch.core.DynBluetoothManager
import com.syvavik.evedyncatch.hex
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt

/** Jobs 6 and 7 from the settings page: the DYN scan list, and connecting a listed device. */
@RunWith(RobolectricTestRunner::class)
class ScanTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun seen(vararg results: Pair<DynDevice, Int>) {
        val scanner = TestHost.adapter.bluetoothLeScanner
        // single() fails unless exactly one scan callback is registered, so this works only while
        // the scan started in the test is running; each result carries the given RSSI with event
        // type 1, primary PHY 1 and no scan record.
        shadowOf(scanner).scanCallbacks.single().onBatchScanResults(
            results.map { (dyn, rssi) -> ScanResult(dyn.device, 1, 1, 0, 255, 127, rssi, 0, null, 0L) })
        TestHost.idle(1100)
    }

    @Test fun listsDynDevicesAndConnectsOne() {
        TestHost.readyPhone()
        TestHost.startApp()
        rule.onNodeWithContentDescription("设置").performClick()
        rule.onNodeWithText("开始扫描").performClick()
        TestHost.idle(200)
        rule.onNodeWithText("停止扫描").assertExists()

        val weak = DynDevice("AA:BB:CC:DD:EE:0A", "DYN-A")
        val strong = DynDevice("AA:BB:CC:DD:EE:0B", "DYN-B")
        seen(weak to -70, strong to -50, DynDevice("AA:BB:CC:DD:EE:0C", "Phone") to -40)
        val rows = rule.onAllNodesWithText("DYN-", substring = true)
        // DYN-B at -50 must come before DYN-A at -70 even though it was reported second, and the
        // Phone device must be absent despite its stronger -40.
        assertEquals(listOf("DYN-B", "DYN-A"), rows.fetchSemanticsNodes().map { with(TestHost) { it.texts() }.first() })
        rule.onNodeWithText("Phone").assertDoesNotExist()
        rule.onAllNodesWithText("展开").onFirst().performClick()
        rule.onNodeWithText("配对状态: 未配对").assertExists()

        // unseen for more than 10 s: dropped when the next DYN device is seen
        TestHost.idle(10_000)
        seen(weak to -60)
        rule.onNodeWithText("DYN-B").assertDoesNotExist()

        // The TCP connect button on the same page also reads connect, so onLast is what lands on
        // the one device row left.
        rule.onAllNodesWithText("连接").onLast().performClick()
        waitFor { weak.gatt != null }
        rule.onNodeWithText("已连接", substring = true).assertTextContains("DYN-A", substring = true)
        // "get SN" a second after connecting, then the signal polled every second
        Shadow.extract<ShadowBluetoothGatt>(weak.gatt).setRssi(-55)
        // 2100 ms covers the one-second delay plus at least one poll, so the RSSI set on the
        // shadow GATT just above must already be shown.
        TestHost.idle(2100)
        assertEquals(hex("FE 00 04 76 01 7B EF").toList(), weak.written?.toList())
        rule.onNodeWithText("信号强度: -55 dBm").assertExists()
        // seen again while connected: the link's state stays as it is
        seen(weak to -50)
        assertEquals(DynBluetoothManager.BleState.ServicesReady, DynBluetoothManager.bleStateValue)
    }
}
