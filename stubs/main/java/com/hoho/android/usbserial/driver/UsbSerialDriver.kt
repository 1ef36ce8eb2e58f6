// Stand-in for the driver type of the usb-serial-for-android library, which no registry here
// serves: a CDC-ACM adapter, its optional communications interface and its data interface.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice

class UsbSerialDriver private constructor(val device: UsbDevice, val ports: List<UsbSerialPort>) {
    internal companion object {
        /**
         * Finds CDC-ACM adapters only; the library's default prober also knows FTDI, CP210x, CH34x
         * and Prolific chips by USB ID.
         */
        fun probe(device: UsbDevice): UsbSerialDriver? {
            val interfaces = (0 until device.interfaceCount).map(device::getInterface)
            val control = interfaces.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_COMM }
            for (data in interfaces.filter { it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA }) {
                val bulk = (0 until data.endpointCount).map(data::getEndpoint)
                    .filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
                val bulkIn = bulk.firstOrNull { it.direction == UsbConstants.USB_DIR_IN } ?: continue
                val bulkOut = bulk.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT } ?: continue
                return UsbSerialDriver(device, listOf(UsbSerialPort(control, data, bulkIn, bulkOut)))
            }
            return null
        }
    }
}
