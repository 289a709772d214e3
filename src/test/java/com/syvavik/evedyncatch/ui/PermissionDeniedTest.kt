package com.syvavik.evedyncatch.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.syvavik.evedyncatch.MainActivity
import com.syvavik.evedyncatch.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Job 2: a permission denied for good opens a dialog: exit leaves the app, settings leads on once it is granted. */
@RunWith(RobolectricTestRunner::class)
class PermissionDeniedTest {
    @get:Rule val rule = createEmptyComposeRule()

    /** The scan permission is denied for good and the others granted: returns the dialog that opens. */
    private fun denyScan(activity: MainActivity): AlertDialog {
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(4, request.requestedPermissions.size)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(4) { if (it == 0) PackageManager.PERMISSION_DENIED else PackageManager.PERMISSION_GRANTED })
        rule.waitForIdle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("需要蓝牙扫描权限", shadowOf(dialog).title)
        return dialog
    }

    @Test fun deniedPermissionExitsOrGoesOnFromSettings() {
        TestHost.bluetooth(enabled = true)
        TestHost.serveService()
        val first = TestHost.startApp()
        val dialog = denyScan(first.get())
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        rule.waitForIdle()
        assertTrue(first.get().isFinishing)
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog())
        first.pause().stop().destroy()

        val activity = TestHost.startApp().get()
        denyScan(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        rule.waitForIdle()
        val settings = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        TestHost.grantPermissions()
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null)
        rule.onNodeWithText("发送标记").assertIsDisplayed()
    }
}
