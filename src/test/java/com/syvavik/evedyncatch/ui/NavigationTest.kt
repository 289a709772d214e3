package com.syvavik.evedyncatch.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.syvavik.evedyncatch.TestHost
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 2 and 5: granted permissions lead to the main page; settings opens, and back returns to the main page. */
@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun grantedGoesToMainThenSettingsAndBack() {
        TestHost.readyPhone()
        TestHost.startApp()
        rule.onNodeWithText("发送标记").assertIsDisplayed()
        rule.onNodeWithContentDescription("设置").performClick()
        rule.onNodeWithText("程序设置").assertIsDisplayed()
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithText("发送标记").assertIsDisplayed()
        rule.onNodeWithText("程序设置").assertDoesNotExist()
    }
}
