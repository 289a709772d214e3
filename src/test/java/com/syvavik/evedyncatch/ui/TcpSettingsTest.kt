/*
 * Runs the settings page's TCP client against a real loopback ServerSocket. Connecting shows the
 * connected label and reaches the server, disconnecting closes the socket, and a refused port
 * raises the failure toast. A fresh start after the activity is destroyed shows the last host and
 * port entered, even though that connection failed.
 */
package com.syvavik.evedyncatch.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.syvavik.evedyncatch.TestHost
import com.syvavik.evedyncatch.TestHost.waitFor
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Job 8: the TCP fields connect and disconnect, a refused port toasts, and the next start fills them back. */
@RunWith(RobolectricTestRunner::class)
class TcpSettingsTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun openSettings() = rule.onNodeWithContentDescription("设置").performClick()

    private fun connectTo(port: Int) {
        rule.onNodeWithText("主机地址 (Host)").performTextReplacement("127.0.0.1")
        rule.onNodeWithText("端口 (Port)").performTextReplacement(port.toString())
        rule.onNodeWithText("连接").performClick()
    }

    @Test fun connectsDisconnectsAndRemembersServer() {
        TestHost.readyPhone()
        val first = TestHost.startApp()
        openSettings()
        // Port 0 lets the system pick a free port, and the 5 s timeout makes accept throw rather
        // than hang if the app never connects.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).apply { soTimeout = 5000 }
        connectTo(server.localPort)
        waitFor { rule.onAllNodesWithText("已连接").fetchSemanticsNodes().isNotEmpty() }
        val client = server.accept()

        rule.onNodeWithText("断开").performClick()
        // read returns -1 only at end of stream, so the app has closed its side of the socket.
        assertEquals(-1, client.getInputStream().read())
        rule.onNodeWithText("连接").assertExists()

        // Binding and then at once closing a socket yields a port that nothing listens on, so the
        // app's connect is refused.
        val refused = ServerSocket(0).use { it.localPort }
        connectTo(refused)
        waitFor { ShadowToast.getTextOfLatestToast() == "TCP连接失败，请检查服务器地址和端口是否正确" }

        // the next start of the app fills the fields back from ConfigStore
        first.pause().stop().destroy()
        TestHost.startApp()
        openSettings()
        rule.onNodeWithText("127.0.0.1").assertExists()
        rule.onNodeWithText(refused.toString()).assertExists()
    }
}
