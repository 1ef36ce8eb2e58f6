/*
 * Robolectric tests of the bridge's Bluetooth paths. Each test marks the shadow adapter enabled,
 * pairs Robolectric devices and puts a line-answering peer at the far end of the shadow RFCOMM
 * socket. It then calls AndroidElmBridge.openBluetooth or openElmBluetooth and queries through the
 * transport that opens. Before each test MainActivity is launched and BLUETOOTH_CONNECT is
 * granted, and after each test the bridge is closed, so no transport carries over to the next
 * test.
 */
package app.dortetia.scan

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import app.dortetia.scan.standin.CanBridgeStandIn
import app.dortetia.scan.standin.Elm327StandIn
import app.dortetia.scan.standin.LinePeer
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluetoothTest {
    private lateinit var adapter: BluetoothAdapter

    @Before
    fun start() {
        // Launching MainActivity is what calls AndroidElmBridge.init for these tests.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The grant comes after setup, so the activity's own request has already been made; the
        // last refusal test shows the open calls depend on it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
    }

    @After
    fun close() = AndroidElmBridge.close()

    private fun device(address: String, name: String) = adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }

    /**
     * Each call marks the given devices bonded and makes exactly them the adapter's bonded set,
     * replacing any earlier set rather than adding to it.
     */
    private fun pair(vararg devices: BluetoothDevice) {
        devices.forEach { shadowOf(it).setBondState(BluetoothDevice.BOND_BONDED) }
        shadowOf(adapter).setBondedDevices(devices.toSet())
    }

    /** Robolectric hands every device the same RFCOMM socket; the stand-in serves its far end. */
    private fun serve(peer: LinePeer, device: BluetoothDevice) = peer.serve(device.createRfcommSocketToServiceRecord(UUID.randomUUID()))

    @Test
    fun pairsAndOpensTheCanBridgeThenQueriesIt() {
        val pi = device("02:00:00:00:00:01", "DorteTia")
        shadowOf(pi).setCreatedBond(true) // the user accepts the pairing
        shadowOf(adapter).setBondedDevices(setOf(pi))
        // Both ECUs of CanBridgeStandIn answer PID 0x0C with these two bytes, so a functional
        // request gets two RX lines with the same data.
        serve(CanBridgeStandIn().apply { pids[0x0C] = listOf(0x1A, 0xF8) }, pi)

        // pi is in the bonded set, but its own bond state was never set, so the assertion that
        // follows checks that the open left it BONDED.
        assertNull(AndroidElmBridge.openBluetooth("auto"))
        assertEquals(BluetoothDevice.BOND_BONDED, pi.bondState)
        // A SEND to the functional ID 7DF gets one RX line each from 7E8 and 7E9; 04 is the
        // payload length (41 0C 1A F8), and 41 is mode 01 plus 0x40. Blank lines are dropped so
        // that the comparison does not depend on how the lines end.
        assertEquals(
            listOf("RX 7E8 04 41 0C 1A F8", "RX 7E9 04 41 0C 1A F8"),
            AndroidElmBridge.queryLine("SEND 7DF 02 01 0C", 1000).lines().filter { it.isNotBlank() },
        )
        assertEquals("OK", AndroidElmBridge.queryLine("FILTER 7E8", 1000).trim())
        // "%%" is not a word of letters, so CanBridgeStandIn answers "ERR unknown command", and
        // the result is expected to start with ERR.
        assertTrue(AndroidElmBridge.queryLine("%%", 1000).startsWith("ERR"))
        // Only the 7E8 line is expected, though CanBridgeStandIn still answers from both ECUs, the
        // second 60 ms after the first.
        assertEquals("RX 7E8 04 41 0C 1A F8", AndroidElmBridge.queryLineImmediate("SEND 7DF 02 01 0C", 1000).trim())
    }

    @Test
    fun opensAPairedElm327AndQueriesIt() {
        val obd = device("00:1D:A5:00:12:34", "OBD-II")
        pair(obd)
        serve(Elm327StandIn().apply { pids["0D"] = "32" }, obd)

        // The device is found by its name, which pair() made the only bonded device.
        assertNull(AndroidElmBridge.openElmBluetooth("OBD-II"))
        // Elm327StandIn ends each answer with CRs and the > prompt, and query is expected to
        // return that text unchanged.
        assertEquals("41 0D 32\r\r>", AndroidElmBridge.query("010D", 1000))
    }

    @Test
    fun closeEndsTheBluetoothTransport() {
        val pi = device("02:00:00:00:00:01", "DorteTia")
        pair(pi)
        serve(CanBridgeStandIn(), pi)
        assertNull(AndroidElmBridge.openBluetooth("DorteTia"))

        // After close, the CAN-bridge path and the ELM327 path each refuse with their own
        // not-connected message.
        AndroidElmBridge.close()
        assertEquals("Bluetooth bridge is not connected.", AndroidElmBridge.queryLine("PING", 200))
        assertEquals("ELM327 transport is not connected.", AndroidElmBridge.query("010C", 200))
    }

    @Test
    fun openRefusesWithTheReasonTheUserCanAct() {
        val pi = device("02:00:00:00:00:01", "DorteTia")
        val obd = device("00:1D:A5:00:12:34", "OBDII")

        // Nothing is bonded yet and setCreatedBond was never called, so "auto" is expected to
        // report that pairing could not start, naming the DorteTia device.
        assertEquals(
            "Android could not start pairing with DorteTia 02:00:00:00:00:01. Remove any stale DorteTia entry and try again.",
            AndroidElmBridge.openBluetooth("auto"),
        )
        pair(obd)
        // A name that matches no bonded device is refused with the list of what is paired, which
        // is only OBDII here.
        assertEquals(
            "Bluetooth device 'kitchen' is not paired. Paired devices: OBDII 00:1D:A5:00:12:34.",
            AndroidElmBridge.openBluetooth("kitchen"),
        )
        pair(pi) // paired, but nothing at the far end answers PING
        // pair(pi) replaced the bonded set, so only DorteTia is tried and it is the only failure
        // listed.
        assertEquals(
            "Bluetooth bridge open failed for all matching paired devices: DorteTia 02:00:00:00:00:01: no PONG",
            AndroidElmBridge.openBluetooth("auto"),
        )
        // Once the adapter is disabled, the refusal changes even though DorteTia is still bonded;
        // only the start of each message is fixed by the test.
        shadowOf(adapter).setEnabled(false)
        assertTrue(AndroidElmBridge.openBluetooth("auto")!!.startsWith("Bluetooth is disabled."))
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertTrue(AndroidElmBridge.openElmBluetooth("OBDII")!!.startsWith("Bluetooth permission is not granted."))
    }
}
