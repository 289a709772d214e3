package com.syvavik.evedyncatch.core

import com.syvavik.evedyncatch.DynDevice
import com.syvavik.evedyncatch.TestHost
import com.syvavik.evedyncatch.TestHost.onMain
import com.syvavik.evedyncatch.TestHost.waitFor
import com.syvavik.evedyncatch.core.DataHandleService.TcpState
import com.syvavik.evedyncatch.hex
import com.syvavik.evedyncatch.model.ConfigStore
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt

/** Jobs 7, 8, 9 and 11 through DataHandleService, as MainActivity binds it. */
@RunWith(RobolectricTestRunner::class)
class DataHandleServiceTest {
    private val server = ServerSocket(0, 5, InetAddress.getLoopbackAddress()).apply { soTimeout = 5000 }
    private val states = CopyOnWriteArrayList<TcpState>()

    private fun DataHandleService.connectToServer(): Socket {
        registerTcpStateCallback { states += it }
        onMain { connectTcp("127.0.0.1", server.localPort) }
        return server.accept()
    }

    private fun Socket.readChunk(): ByteArray {
        val buf = ByteArray(256)
        return buf.copyOf(getInputStream().read(buf))
    }

    @Test fun connectsDeviceAndBridgesToServer() {
        val service = TestHost.readyPhone()
        TestHost.startApp()
        val dyn = DynDevice()
        val received = CopyOnWriteArrayList<ByteArray>()
        service.registerBleDataReceivedCallback { received += it }

        assertTrue(onMain { DynBluetoothManager.connectDevice(dyn.address) })
        assertTrue(dyn.notifying)
        assertTrue(onMain { DynBluetoothManager.getSenderCharacteristic() } != null)
        assertEquals(dyn.address, onMain { ConfigStore.config().bleAddress })

        val client = service.connectToServer()
        waitFor { states.lastOrNull() == TcpState.Connected }
        // device -> server, as the chunk came
        val chunk = hex("FE 00 05 80 03")
        dyn.notify(chunk)
        assertArrayEquals(chunk, received.single())
        assertArrayEquals(chunk, client.readChunk())
        // server -> device
        client.getOutputStream().write(hex("FE 00 04 76 01 7B EF"))
        waitFor { dyn.written?.contentEquals(hex("FE 00 04 76 01 7B EF")) == true }

        // debug recording: raw chunks go to a file while isDebugModel is on
        onMain { ConfigStore.update { it.copy(isDebugModel = true) } }
        val raw = hex("FE 00 09 80 05 00 09 01")
        waitFor {
            dyn.notify(raw)
            TestHost.app.filesDir.listFiles { f -> f.name.startsWith("debug_") }!!.isNotEmpty()
        }
        val file = TestHost.app.filesDir.listFiles { f -> f.name.startsWith("debug_") }!!.single()
        assertArrayEquals(raw, DebugFileUtil(file).readPacket())
        service.closeTcp()

        // the device goes away: the link is closed and reported
        Shadow.extract<ShadowBluetoothGatt>(dyn.gatt).notifyDisconnection(dyn.address)
        assertFalse(DynBluetoothManager.bleConnectedStateValue)
        assertEquals(DynBluetoothManager.BleState.Idle, DynBluetoothManager.bleStateValue)
        assertFalse(onMain { DynBluetoothManager.writeCharacteristic(raw) })
    }

    @Test fun closeStaysClosedAndDroppedServerIsReconnected() {
        val service = TestHost.serveService()
        service.connectToServer().close()
        // the server dropped the connection: the service comes back by itself
        val again = server.accept()
        waitFor { states.takeLast(2) == listOf(TcpState.Disconnected, TcpState.Connected) }

        service.closeTcp()
        assertEquals(-1, again.getInputStream().read())
        assertEquals(TcpState.Disconnected, states.last())
        server.soTimeout = 500
        assertThrows(SocketTimeoutException::class.java) { server.accept() }

        // a refused port ends in Disconnected
        states.clear()
        onMain { service.connectTcp("127.0.0.1", ServerSocket(0).use { it.localPort }) }
        assertEquals(listOf(TcpState.Connecting, TcpState.Disconnected), states)

        // the server goes away for good while reconnecting: destroying the service ends the retries
        service.connectToServer().close()
        server.close()
        waitFor { states.size > 10 }
        service.onDestroy()
        Thread.sleep(200)
        val retries = states.size
        Thread.sleep(300)
        assertEquals(retries, states.size)
    }
}
