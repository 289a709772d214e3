package com.syvavik.evedyncatch.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.syvavik.evedyncatch.DynDevice
import com.syvavik.evedyncatch.TestHost
import com.syvavik.evedyncatch.TestHost.onMain
import com.syvavik.evedyncatch.TestHost.waitFor
import com.syvavik.evedyncatch.core.DynBluetoothManager
import com.syvavik.evedyncatch.hex
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Job 4: the mark button writes mark 1 to the device, and toasts when there is no device to write to. */
@RunWith(RobolectricTestRunner::class)
class MarkTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun markButtonWritesMarkFrame() {
        TestHost.readyPhone()
        TestHost.startApp()
        rule.onNodeWithText("发送标记").performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Failed to send mark" }

        val dyn = DynDevice()
        onMain { DynBluetoothManager.connectDevice(dyn.address) }
        rule.onNodeWithText("发送标记").performClick()
        waitFor { dyn.written != null }
        assertEquals(hex("FE 00 05 79 01 01 80 EF").toList(), dyn.written!!.toList())

        // the service's process dies: with no service attached a failed mark still toasts
        TestHost.serviceDies()
        val toasts = ShadowToast.shownToastCount()
        rule.onNodeWithText("发送标记").performClick()
        waitFor { ShadowToast.shownToastCount() > toasts }
        assertEquals("Failed to send mark", ShadowToast.getTextOfLatestToast())
    }
}
