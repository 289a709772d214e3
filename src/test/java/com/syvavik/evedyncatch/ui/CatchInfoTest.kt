package com.syvavik.evedyncatch.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.syvavik.evedyncatch.DynDevice
import com.syvavik.evedyncatch.TestHost
import com.syvavik.evedyncatch.frame
import com.syvavik.evedyncatch.TestHost.onMain
import com.syvavik.evedyncatch.core.DynBluetoothManager
import com.syvavik.evedyncatch.model.viewmodel.CatchInfoViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 3: frames from the device show on the main page, stay while paused and clear about 1 s after data stops. */
@RunWith(RobolectricTestRunner::class)
class CatchInfoTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun showsReadingsAndClearsWhenDataStops() {
        TestHost.readyPhone()
        val app = TestHost.startApp()
        rule.onNodeWithText("发送标记").assertExists()
        val dyn = DynDevice()
        onMain { DynBluetoothManager.connectDevice(dyn.address) }

        dyn.notify(frame(0x7601, 0x10, 0x03) + frame(0x8003, 21))
        val env = frame(0x8006, 0, 0, 0x03, 0xF5, 0x09, 0x29, 0x01, 0x2C)
        // a frame split across two notifications
        dyn.notify(env.copyOfRange(0, 6))
        dyn.notify(env.copyOfRange(6, env.size) + frame(0x8005, 3, 0x65, 0x4B, 0x2F, 0x00))
        val shown = listOf("电量: 40%", "氧气: 21%", "温度: 23.45 C", "气压: 1013 hPa", "光照: 300 Lux",
            "标记 3    ${CatchInfoViewModel.formatHms(0x654B2F00)}")
        shown.forEach { rule.onNodeWithText(it).assertExists() }

        // nothing is cleared while paused
        app.pause()
        TestHost.idle(3000)
        app.resume()
        shown.forEach { rule.onNodeWithText(it).assertExists() }

        TestHost.idle(1600)
        listOf("氧气: ---", "温度: ---", "气压: ---", "光照: ---").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("标记 3", substring = true).assertDoesNotExist()
    }
}
