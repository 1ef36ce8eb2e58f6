/*
 * Tests the bridge's USB ELM327 path under Robolectric. attachAdapter describes a CDC-ACM device
 * to the shadow UsbManager. ShadowUsbSerialConnection then carries the app's bulk OUT bytes to a
 * LinePeer (Elm327StandIn unless a test swaps it) and carries its answers back through bulk IN. It
 * also records the line coding and control line state the app sends. Those records live in static
 * fields, so start() resets them before each test, and close() shuts the bridge after each test.
 */
package app.dortetia.scan

import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import android.os.Parcelable
import app.dortetia.scan.standin.Elm327StandIn
import app.dortetia.scan.standin.LinePeer
import app.dortetia.scan.standin.ShadowUsbSerialConnection
import java.util.concurrent.FutureTask
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUsbSerialConnection::class])
class UsbElmTest {
    private lateinit var usb: UsbManager
    /**
     * The tests share this peer through ShadowUsbSerialConnection.device; it answers PID 0C with
     * 1A F8.
     */
    private val elm = Elm327StandIn().apply { pids["0C"] = "1A F8" }

    @Before
    fun start() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)!!
        ShadowUsbSerialConnection.device = elm
        ShadowUsbSerialConnection.lineCoding = null
        ShadowUsbSerialConnection.controlLineState = 0
    }

    @After
    fun close() = AndroidElmBridge.close()

    /** A CDC-ACM adapter: a communications interface and a data interface with bulk IN and OUT. */
    private fun attachAdapter(hasPermission: Boolean): UsbDevice {
        // Interface 0 has the COMM class and no endpoints, and the driver probe uses it as the
        // control interface by its class alone.
        val control = UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1)
        control.setEndpoints(arrayOf<Parcelable>())
        val data = UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0)
        // 0x81 has the IN direction bit (0x80) set and 0x02 does not, which is how the probe tells
        // bulk IN from bulk OUT.
        data.setEndpoints(arrayOf<Parcelable>(
            UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
        ))
        val config = UsbConfiguration(1, "cdc", 0x80, 50).apply { setInterfaces(arrayOf<Parcelable>(control, data)) }
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x2341, 0x0043, UsbConstants.USB_CLASS_COMM, 0, 0, "OBD", "ELM327",
            "1.00", arrayOf(config), "SN1", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String) = "SN1" })
        // With hasPermission false, UsbManager reports no permission for this device, and the
        // refusal test relies on that.
        shadowOf(usb).addOrUpdateUsbDevice(device, hasPermission)
        return device
    }

    @Test
    fun opensAt8N1WithDtrRtsAndQueriesUpToThePrompt() {
        attachAdapter(hasPermission = true)

        assertNull(AndroidElmBridge.open(38400))
        // Line coding for 38400 8N1: 38400 is 0x9600, sent little endian as 00 96 00 00, followed
        // by stop bits 0 (one), parity 0 (none) and 8 data bits.
        assertArrayEquals(byteArrayOf(0x00, 0x96.toByte(), 0x00, 0x00, 0, 0, 8), ShadowUsbSerialConnection.lineCoding)
        // 3 is DTR (bit 0) plus RTS (bit 1), so the open is expected to raise both lines.
        assertEquals(3, ShadowUsbSerialConnection.controlLineState)
        // Each answer keeps the "\r\r>" prompt, because query reads up to and including it.
        assertEquals("ELM327 v1.5\r\r>", AndroidElmBridge.query("ATZ", 1000))
        assertEquals("41 0C 1A F8\r\r>", AndroidElmBridge.query("010C", 1000))
    }

    @Test
    fun silentAdapterGivesNoDataAndCloseEndsTheTransport() {
        // This peer swallows every line, so no bulk IN data ever arrives.
        ShadowUsbSerialConnection.device = object : LinePeer('\r') {
            override fun answer(line: String) = Unit
        }
        attachAdapter(hasPermission = true)
        assertNull(AndroidElmBridge.open(38400))
        // When nothing is read within the 200 ms timeout, query is expected to return NO DATA
        // rather than an error text.
        assertEquals("NO DATA", AndroidElmBridge.query("010C", 200))

        AndroidElmBridge.close()
        assertEquals("ELM327 transport is not connected.", AndroidElmBridge.query("010C", 200))
    }

    @Test
    fun openRefusesWithoutAdapterAndWhenPermissionIsDenied() {
        // No device has been attached yet, so the shadow UsbManager lists none.
        assertEquals("No USB serial adapter detected. Connect ELM327 via OTG and try again.", AndroidElmBridge.open(38400))

        val device = attachAdapter(hasPermission = false)
        // This broadcast plays the user's answer to the permission dialog: denied, for this
        // device.
        val refusal = Intent("app.dortetia.scan.USB_PERMISSION")
            .putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
        // The native core calls from its own thread; the permission answer comes on the main looper.
        val open = FutureTask { AndroidElmBridge.open(38400) }
        Thread(open).start()
        // The refusal is resent every 50 ms until open returns, because a broadcast sent before
        // the bridge has registered for it reaches no receiver.
        while (!open.isDone) {
            RuntimeEnvironment.getApplication().sendBroadcast(refusal)
            // Robolectric runs main-looper work only when told to, so idling the looper is what
            // delivers the broadcast.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertEquals("USB permission denied for all detected serial devices.", open.get())
    }
}
