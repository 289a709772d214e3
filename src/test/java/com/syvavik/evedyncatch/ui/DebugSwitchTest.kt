package com.syvavik.evedyncatch.ui

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.syvavik.evedyncatch.TestHost
import com.syvavik.evedyncatch.TestHost.onMain
import com.syvavik.evedyncatch.TestHost.waitFor
import com.syvavik.evedyncatch.model.ConfigStore
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 11: the debug switch on the settings page stores isDebugModel, also over an unreadable config file. */
@RunWith(RobolectricTestRunner::class)
class DebugSwitchTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun debugSwitchStoresDebugModel() {
        // a stored config that can't be read is replaced with the defaults
        File(TestHost.app.filesDir, "config.db").writeBytes(byteArrayOf(0x12, 0x7F))
        TestHost.readyPhone()
        TestHost.startApp()
        rule.onNodeWithContentDescription("设置").performClick()
        rule.onNode(isToggleable()).performClick()
        waitFor { onMain { ConfigStore.config().isDebugModel } }
        rule.onNode(isToggleable()).assertIsOn()
    }
}
