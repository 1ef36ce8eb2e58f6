// Base of the device stand-ins at the far end of the app's USB and Bluetooth transports: gathers
// what the app sends into lines ending in the device's terminator and answers each one.
package app.dortetia.scan.standin

import android.bluetooth.BluetoothSocket
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf

abstract class LinePeer(private val terminator: Char) {
    private val pending = StringBuilder()

    /** Where the device's answers go; set by the transport that leads to the app. */
    @Volatile
    var toApp: (ByteArray) -> Unit = {}

    protected abstract fun answer(line: String)

    protected fun reply(text: String) = toApp(text.toByteArray(Charsets.US_ASCII))

    @Synchronized
    fun fromApp(bytes: ByteArray) {
        pending.append(String(bytes, Charsets.US_ASCII))
        while (true) {
            val end = pending.indexOf(terminator)
            if (end < 0) return
            val line = pending.substring(0, end).trim()
            pending.delete(0, end + 1)
            if (line.isNotEmpty()) answer(line)
        }
    }

    /** Serves the app over the pipes of Robolectric's Bluetooth socket until the app closes them. */
    fun serve(socket: BluetoothSocket) {
        val pipes = shadowOf(socket)
        toApp = { bytes -> pipes.inputStreamFeeder.run { write(bytes); flush() } }
        thread(isDaemon = true) {
            val buffer = ByteArray(256)
            runCatching {
                while (true) {
                    val count = pipes.outputStreamSink.read(buffer)
                    if (count < 0) break
                    fromApp(buffer.copyOf(count))
                }
            }
        }
    }
}
