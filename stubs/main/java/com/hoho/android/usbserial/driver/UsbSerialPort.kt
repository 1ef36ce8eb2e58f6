// Stand-in for the port type of the usb-serial-for-android library, which no registry here
// serves: a CDC-ACM serial port driven through Android's UsbDeviceConnection.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.io.Closeable
import java.io.IOException

class UsbSerialPort internal constructor(
    private val controlInterface: UsbInterface?,
    private val dataInterface: UsbInterface,
    private val bulkIn: UsbEndpoint,
    private val bulkOut: UsbEndpoint,
) : Closeable {
    private var connection: UsbDeviceConnection? = null

    var dtr = false
        set(value) {
            field = value
            sendControlLineState()
        }

    var rts = false
        set(value) {
            field = value
            sendControlLineState()
        }

    /**
     * Opening a port that is already open replaces its connection here; the library's port throws
     * IOException instead.
     */
    fun open(connection: UsbDeviceConnection) {
        for (intf in listOfNotNull(controlInterface, dataInterface)) {
            if (!connection.claimInterface(intf, true)) throw IOException("Could not claim USB interface ${intf.id}")
        }
        this.connection = connection
    }

    /** Sends the CDC line coding: baud rate (little endian), stop bits, parity, data bits. */
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
        // Any stop-bits value other than STOPBITS_1 is sent as 2; the library's CDC driver sends
        // one and a half as 1.
        val lineCoding = byteArrayOf(
            baudRate.toByte(), (baudRate shr 8).toByte(), (baudRate shr 16).toByte(), (baudRate shr 24).toByte(),
            (if (stopBits == STOPBITS_1) 0 else 2).toByte(), parity.toByte(), dataBits.toByte(),
        )
        controlOut(SET_LINE_CODING, 0, lineCoding)
    }

    fun write(src: ByteArray, timeout: Int) {
        val open = requireOpen()
        var offset = 0
        while (offset < src.size) {
            val count = open.bulkTransfer(bulkOut, src, offset, src.size - offset, timeout)
            if (count <= 0) throw IOException("USB write failed after $offset of ${src.size} bytes")
            offset += count
        }
    }

    /** Returns the number of bytes read, 0 when none arrived within the timeout. */
    fun read(dest: ByteArray, timeout: Int): Int =
        requireOpen().bulkTransfer(bulkIn, dest, 0, dest.size, timeout).coerceAtLeast(0)

    /**
     * Closing a port that is not open returns quietly here; the library's port throws IOException.
     */
    override fun close() {
        val open = connection ?: return
        connection = null
        listOfNotNull(controlInterface, dataInterface).forEach { open.releaseInterface(it) }
        open.close()
    }

    private fun sendControlLineState() =
        controlOut(SET_CONTROL_LINE_STATE, (if (dtr) 1 else 0) or (if (rts) 2 else 0), null)

    private fun controlOut(request: Int, value: Int, data: ByteArray?) {
        val result = requireOpen().controlTransfer(
            REQUEST_TYPE_CLASS_INTERFACE_OUT, request, value, controlInterface?.id ?: 0, data, data?.size ?: 0, CONTROL_TIMEOUT_MS,
        )
        if (result < 0) throw IOException("CDC request 0x${request.toString(16)} failed")
    }

    private fun requireOpen() = connection ?: throw IOException("USB serial port is not open.")

    companion object {
        const val DATABITS_8 = 8
        const val STOPBITS_1 = 1
        const val PARITY_NONE = 0
        private const val REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21
        private const val SET_LINE_CODING = 0x20
        private const val SET_CONTROL_LINE_STATE = 0x22
        private const val CONTROL_TIMEOUT_MS = 5000
    }
}
