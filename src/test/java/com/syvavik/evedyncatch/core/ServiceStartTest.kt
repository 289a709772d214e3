package com.syvavik.evedyncatch.core

import com.syvavik.evedyncatch.DynDevice
import com.syvavik.evedyncatch.TestHost
import com.syvavik.evedyncatch.TestHost.waitFor
import com.syvavik.evedyncatch.model.ConfigStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 12: once the permissions pass, the service goes foreground and reconnects the device saved last time. */
@RunWith(RobolectricTestRunner::class)
class ServiceStartTest {
    @Test fun permissionsBroadcastStartsServiceAndReconnectsSavedDevice() {
        val dyn = DynDevice()
        // saved by an earlier run of the app
        File(TestHost.app.filesDir, "config.db").outputStream().use {
            runBlocking { ConfigStore.ConfigDataSerializer.writeTo(ConfigStore.ConfigData(bleAddress = dyn.address), it) }
        }
        val service = TestHost.readyPhone()
        TestHost.startApp()

        waitFor { DynBluetoothManager.bleConnectedStateValue && dyn.notifying }
        val notification = shadowOf(service).lastForegroundNotification
        assertNotNull(notification)
        assertEquals("EveDynCatch", shadowOf(notification).contentTitle)
    }
}
