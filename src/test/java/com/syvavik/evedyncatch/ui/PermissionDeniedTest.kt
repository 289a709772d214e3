package com.syvavik.evedyncatch.ui

import android.app.AlertDialog
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.syvavik.evedyncatch.TestHost
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Job 2: a permission denied for good opens the dialog that leads to the app's settings. */
@RunWith(RobolectricTestRunner::class)
class PermissionDeniedTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun deniedPermissionOpensSettingsDialog() {
        TestHost.bluetooth(enabled = true)
        TestHost.serveService()
        val activity = TestHost.startApp().get()

        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(4, request.requestedPermissions.size)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(4) { PackageManager.PERMISSION_DENIED })
        rule.waitForIdle()

        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("需要蓝牙扫描权限", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        rule.waitForIdle()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }
}
