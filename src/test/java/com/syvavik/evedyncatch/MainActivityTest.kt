package com.syvavik.evedyncatch

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import com.syvavik.evedyncatch.TestHost.texts
import com.syvavik.evedyncatch.core.DynBluetoothManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 1, and the README's start command: MainActivity started as the app starts shows the permission screen. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun startShowsPermissionScreen() {
        TestHost.serveService()
        TestHost.startApp()
        rule.onNodeWithText("权限申请").assertIsDisplayed()
        rule.onNodeWithText("授予权限").assertIsDisplayed()
        println("MainActivity first screen: " + rule.onRoot(useUnmergedTree = true).fetchSemanticsNode().texts())

        // unbinding releases the binding after the service went away, and before it has arrived
        val app = TestHost.app
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
        TestHost.serviceDies()
        DynBluetoothManager.unbindService(app)
        assertEquals(0, shadowOf(app).boundServiceConnections.size)
        DynBluetoothManager.bindService(app)
        DynBluetoothManager.unbindService(app)
        assertEquals(0, shadowOf(app).boundServiceConnections.size)
    }
}
