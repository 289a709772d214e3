/*
 * Serves update answers from an in-process JDK HttpServer on loopback and points the app at it
 * through the evedyncatch.update.host system property. The handler reads the mutable version on
 * every request, so one test can change the answer between checks. With 1.1.0 the new-version
 * dialog appears automatically after start and again from settings, where confirming opens the
 * download address. With 1.0.0, and then with the server stopped, each check gives only a toast.
 */
package com.syvavik.evedyncatch.ui

import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.sun.net.httpserver.HttpServer
import com.syvavik.evedyncatch.TestHost
import com.syvavik.evedyncatch.TestHost.waitFor
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 10: the update check against a local update server, automatic after start and manual from settings. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Returns whether the dialog title exists instead of asserting, so waitFor can poll it and
     * assertFalse can negate it.
     */
    private fun dialogShown() = rule.onAllNodesWithText("发现新版本 1.1.0").fetchSemanticsNodes().isNotEmpty()

    private fun checkManually(toast: String) {
        // Waiting for the toast count to pass its value from before the click ensures the latest
        // toast came from this check, not an earlier one.
        val toasts = ShadowToast.shownToastCount()
        rule.onNodeWithText("更新").performClick()
        waitFor { ShadowToast.shownToastCount() > toasts }
        assertFalse(dialogShown())
        assertEquals(toast, ShadowToast.getTextOfLatestToast())
    }

    @Test fun newerVersionOpensDialogElseToasts() {
        var version = "1.1.0"
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/api/versions/6/last") { exchange ->
            val body = """{"code":200,"message":"ok","data":{"versionNumber":"$version","description":"修复问题",
                "downloadUrl":"https://downloads.invalid/app.apk"}}""".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            // Giving the exact body length sends a fixed Content-Length instead of chunked
            // encoding.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // Set before startApp because the automatic check runs about two seconds after start.
        System.setProperty("evedyncatch.update.host", "http://127.0.0.1:${server.address.port}")
        TestHost.readyPhone()
        TestHost.startApp()

        // automatic, 2 s after start
        rule.mainClock.advanceTimeBy(2100)
        waitFor { dialogShown() }
        rule.onNodeWithText("更新内容:\n修复问题").assertExists()
        rule.onNodeWithText("取消").performClick()
        assertFalse(dialogShown())

        // manual, from settings: confirm opens the download address
        rule.onNodeWithContentDescription("设置").performClick()
        rule.onNodeWithText("更新").performClick()
        waitFor { dialogShown() }
        // The settings page has its own update button, so requiring a dialog ancestor picks the
        // confirm button inside the dialog.
        rule.onNode(hasText("更新") and hasAnyAncestor(isDialog())).performClick()
        val opened = shadowOf(TestHost.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://downloads.invalid/app.apk", opened.dataString)

        // the same version as the app's, then no server: a toast and no dialog
        version = "1.0.0"
        checkManually("当前已是最新版本")
        server.stop(0)
        checkManually("检查更新失败")
    }
}
