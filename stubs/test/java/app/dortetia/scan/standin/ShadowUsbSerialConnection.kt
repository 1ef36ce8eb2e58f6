// Stand-in for Robolectric's UsbDeviceConnection shadow, whose bulk IN transfers hand back the
// app's own buffer. Here the connection leads to [device]: bulk OUT bytes reach it, bulk IN
// transfers return what it answered, waiting up to the timeout, and the CDC line coding and
// control line state that the app sends are kept for the test.
package app.dortetia.scan.standin

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(UsbDeviceConnection::class)
class ShadowUsbSerialConnection {
    private val fromDevice = LinkedBlockingQueue<Byte>()

    /**
     * Always true, whereas Android can return false; it also routes the device's answers into this
     * connection's queue.
     */
    @Implementation
    protected fun claimInterface(intf: UsbInterface, force: Boolean): Boolean {
        device?.toApp = { bytes -> bytes.forEach(fromDevice::put) }
        return true
    }

    @Implementation
    protected fun releaseInterface(intf: UsbInterface) = true

    /**
     * Reports length as sent whatever the request type, index or timeout; Android returns a
     * negative value on failure.
     */
    @Implementation
    protected fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int {
        when (request) {
            SET_LINE_CODING -> lineCoding = buffer?.copyOf(length)
            SET_CONTROL_LINE_STATE -> controlLineState = value
        }
        return length
    }

    @Implementation
    protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            val peer = device ?: return -1
            peer.fromApp(buffer.copyOfRange(offset, offset + length))
            return length
        }
        buffer[offset] = fromDevice.poll(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return -1
        var count = 1
        while (count < length) {
            buffer[offset + count] = fromDevice.poll() ?: break
            count++
        }
        return count
    }

    companion object {
        private const val SET_LINE_CODING = 0x20
        private const val SET_CONTROL_LINE_STATE = 0x22

        @Volatile @JvmStatic var device: LinePeer? = null
        @Volatile @JvmStatic var lineCoding: ByteArray? = null
        @Volatile @JvmStatic var controlLineState = 0
    }
}
