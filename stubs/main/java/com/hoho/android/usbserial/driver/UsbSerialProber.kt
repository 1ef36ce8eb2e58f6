// Stand-in for the prober of the usb-serial-for-android driver library, which no registry here
// serves: it finds the attached CDC-ACM serial adapters through Android's USB host API.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbManager

class UsbSerialProber private constructor() {
    /** One driver for each attached device that has a CDC data interface with bulk IN and OUT. */
    fun findAllDrivers(usbManager: UsbManager): List<UsbSerialDriver> =
        usbManager.deviceList.values.mapNotNull { UsbSerialDriver.probe(it) }

    companion object {
        @JvmStatic
        fun getDefaultProber() = UsbSerialProber()
    }
}
