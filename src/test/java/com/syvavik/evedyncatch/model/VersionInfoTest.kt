package com.syvavik.evedyncatch.model

import com.syvavik.evedyncatch.TestHost
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 10's rule: a version is newer than the app's when a dotted part, read as a number, is greater. */
@RunWith(RobolectricTestRunner::class)
class VersionInfoTest {
    @Test fun comparesDottedVersionsPartByPart() {
        TestHost.serveService()
        TestHost.startApp()
        shadowOf(TestHost.app.packageManager).getInternalMutablePackageInfo(TestHost.app.packageName).versionName = "1.9"
        assertFalse(VersionInfo("1.10").checkIsLasted())
        assertFalse(VersionInfo("1.9.1").checkIsLasted())
        assertTrue(VersionInfo("1.9").checkIsLasted())
        assertTrue(VersionInfo("1.8.12").checkIsLasted())
    }
}
