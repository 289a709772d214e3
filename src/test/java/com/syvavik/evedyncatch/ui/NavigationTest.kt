package com.syvavik.evedyncatch.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.syvavik.evedyncatch.TestHost
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 2 and 5: granted permissions lead to the main page; settings opens, and back returns to the main page, the only one. */
@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun grantedGoesToMainThenSettingsAndBack() {
        TestHost.readyPhone()
        val activity = TestHost.startApp().get()
        rule.onNodeWithText("发送标记").assertIsDisplayed()
        rule.onNodeWithContentDescription("设置").performClick()
        rule.onNodeWithText("程序设置").assertIsDisplayed()
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithText("发送标记").assertIsDisplayed()
        rule.onNodeWithText("程序设置").assertDoesNotExist()
        // one main page is left: nothing in the app takes system Back, which leaves the app
        assertFalse(activity.onBackPressedDispatcher.hasEnabledCallbacks())
    }
}
