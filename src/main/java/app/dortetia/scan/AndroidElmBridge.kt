/*
 * Connects the app to a vehicle adapter over USB serial or Bluetooth RFCOMM, sends text commands
 * and gathers the replies, and also saves, lists and reads CSV recordings in Downloads/DorteTia.
 * Public methods report failure as returned strings instead of throwing: the open calls return
 * null on success or a message, and the query calls return the reply text or a message. Most calls
 * read appContext, so init must run first. The connection fields are shared state guarded by lock,
 * and both open paths call closeLocked first, so only one transport stays open at a time.
 * logBridge records each step to logcat and to an app-private log file.
 */
package app.dortetia.scan

import android.Manifest
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Environment
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Log
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

object AndroidElmBridge {
    /**
     * The same action string is used for the PendingIntent given to UsbManager.requestPermission
     * and for the receiver filter in requestPermissionSync, so the system's reply comes back to
     * that receiver.
     */
    private const val ACTION_USB_PERMISSION = "app.dortetia.scan.USB_PERMISSION"
    /**
     * This is the read timeout in milliseconds for each port.read call in query; reads of this
     * length repeat until a '>' arrives or the overall deadline passes.
     */
    private const val DEFAULT_QUERY_SLICE_MS = 120
    /**
     * This address is compared in lowercase colon form with normalized targets and paired device
     * addresses; in DorteTia mode it is bonded directly and sorted first among the candidates.
     */
    private const val PICAN2_BLUETOOTH_ADDRESS = "02:00:00:00:00:01"
    /**
     * This service UUID is used for both the secure and the insecure RFCOMM attempts in
     * connectDevice.
     */
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * This monitor serializes open, the Bluetooth openers, query, queryLine, queryLineImmediate
     * and close, so no command can interleave with another command or run while the transport is
     * being replaced.
     */
    private val lock = Any()
    /**
     * This stays null until init runs; methods that need a context return a not-ready message
     * while it is null.
     */
    @Volatile private var appContext: Context? = null
    /**
     * query checks serialPort first and uses USB whenever it is set; open assigns both USB fields
     * only after the port is fully configured.
     */
    @Volatile private var usbConnection: UsbDeviceConnection? = null
    @Volatile private var serialPort: UsbSerialPort? = null
    /**
     * The socket and its two streams are set together after a candidate connects (and, in ping
     * mode, answers PONG), and closeBluetoothLocked clears all three together.
     */
    @Volatile private var bluetoothSocket: BluetoothSocket? = null
    @Volatile private var bluetoothInput: InputStream? = null
    @Volatile private var bluetoothOutput: OutputStream? = null

    /**
     * Stores the context used for system services, the content resolver and the log file; open and
     * the file methods fail with a not-ready message until this has run.
     */
    @JvmStatic
    fun init(context: Context) {
        appContext = context
        logBridge("Bridge init")
    }


    /**
     * Writes the contents as UTF-8 and returns the saved location (an absolute path before Android
     * 10, or "Downloads/DorteTia/<name>" from Android 10 on), or a string starting with "ERROR:".
     */
    @JvmStatic
    fun saveRecordingCsv(filename: String, contents: String): String {
        return try {
            val context = appContext ?: return "ERROR: Android context is not ready."
            // Only the text after the last '/' or '\' is kept, so "x/../y.csv" becomes "y.csv" and
            // only a bare name reaches File or DISPLAY_NAME.
            val safeName = filename.substringAfterLast('/').substringAfterLast('\\')
            // A blank name, or a name that does not end in .csv in any letter case, is rejected
            // before anything is created.
            if (safeName.isBlank() || !safeName.endsWith(".csv", ignoreCase = true)) {
                return "ERROR: Invalid CSV filename."
            }
            // Below API 29 the file goes to the app-specific external Downloads folder with no
            // MediaStore row, and writeText replaces any existing file of the same name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val directory = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "DorteTia")
                // The result of mkdirs is ignored; if the folder is missing, writeText throws and
                // the outer catch turns that into an ERROR string.
                directory.mkdirs()
                val target = File(directory, safeName)
                target.writeText(contents, Charsets.UTF_8)
                target.absolutePath
            } else {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, safeName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "text/csv")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/DorteTia")
                    // IS_PENDING=1 keeps the new entry hidden from other apps while it is written;
                    // it is set back to 0 only after the stream has been written and closed.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                val resolver = context.contentResolver
                // insert returns null when the provider cannot create the row, and that case
                // returns an error without writing anything.
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: return "ERROR: Android could not create the CSV in Downloads."
                try {
                    // use closes the stream before the pending flag is cleared, so the entry is
                    // only published after the write has finished.
                    resolver.openOutputStream(uri, "w")?.use { stream ->
                        stream.write(contents.toByteArray(Charsets.UTF_8))
                    } ?: return "ERROR: Android could not open the CSV output stream."
                    // The same values object is reused, and clearing it leaves IS_PENDING=0 as the
                    // only column in the update.
                    values.clear()
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    resolver.update(uri, values, null, null)
                    "Downloads/DorteTia/$safeName"
                } catch (error: Throwable) {
                    // Any failure while writing or publishing deletes the new row and then
                    // rethrows to the outer catch, which logs it and returns an ERROR string.
                    resolver.delete(uri, null, null)
                    throw error
                }
            }
        } catch (error: Throwable) {
            logBridge("CSV save failure", error)
            "ERROR: ${error.message ?: error.javaClass.simpleName}"
        }
    }


    /**
     * Returns {"recordings":[{name,size,modified},...]} sorted newest first, or an ERROR string;
     * before Android 10 it always returns an empty list, because recordings are looked up only
     * through MediaStore.
     */
    @JvmStatic
    fun listRecordingsJson(): String {
        return try {
            val context = appContext ?: return "ERROR: Android context is not ready."
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return JSONObject().put("recordings", JSONArray()).toString()
            }
            val recordings = JSONArray()
            val projection = arrayOf(
                MediaStore.Downloads.DISPLAY_NAME,
                MediaStore.Downloads.SIZE,
                MediaStore.Downloads.DATE_MODIFIED,
            )
            // Only files named obd-live-data-*.csv directly in Downloads/DorteTia/ are matched.
            // The stored RELATIVE_PATH ends with "/", so the argument includes it.
            val selection = "${MediaStore.Downloads.RELATIVE_PATH}=? AND ${MediaStore.Downloads.DISPLAY_NAME} LIKE ?"
            // In the LIKE pattern % matches any run of characters, so both "obd-live-data-7.csv"
            // and "obd-live-data-.csv" match.
            val args = arrayOf(Environment.DIRECTORY_DOWNLOADS + "/DorteTia/", "obd-live-data-%.csv")
            // If query returns null, the array stays empty and an empty list is returned.
            context.contentResolver.query(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                args,
                "${MediaStore.Downloads.DATE_MODIFIED} DESC",
            )?.use { cursor ->
                val nameCol = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)
                // getColumnIndexOrThrow throws if a column is missing, and the outer catch turns
                // that into an ERROR string.
                val sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Downloads.SIZE)
                val dateCol = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DATE_MODIFIED)
                while (cursor.moveToNext()) {
                    // DATE_MODIFIED is stored in seconds and is multiplied by 1000 to give epoch
                    // milliseconds, so 5 becomes 5000.
                    recordings.put(
                        JSONObject()
                            .put("name", cursor.getString(nameCol))
                            .put("size", cursor.getLong(sizeCol))
                            .put("modified", cursor.getLong(dateCol) * 1000L)
                    )
                }
            }
            JSONObject().put("recordings", recordings).toString()
        } catch (error: Throwable) {
            logBridge("recording list failure", error)
            "ERROR: ${error.message ?: error.javaClass.simpleName}"
        }
    }

    /**
     * Returns the whole text of the recording with this exact display name in Downloads/DorteTia/,
     * or an ERROR string.
     */
    @JvmStatic
    fun readRecordingCsv(filename: String): String {
        return try {
            val context = appContext ?: return "ERROR: Android context is not ready."
            val safeName = filename.substringAfterLast('/').substringAfterLast('\\')
            // Unlike saveRecordingCsv, the name must also start with obd-live-data-, the same
            // prefix that listRecordingsJson filters on.
            if (!safeName.startsWith("obd-live-data-") || !safeName.endsWith(".csv", ignoreCase = true)) {
                return "ERROR: Invalid recording filename."
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Recordings are read only through MediaStore, so older Android versions get an
                // error here.
                return "ERROR: Recording plots require Android 10 or newer."
            }
            val projection = arrayOf(MediaStore.Downloads._ID)
            val selection = "${MediaStore.Downloads.RELATIVE_PATH}=? AND ${MediaStore.Downloads.DISPLAY_NAME}=?"
            val args = arrayOf(Environment.DIRECTORY_DOWNLOADS + "/DorteTia/", safeName)
            context.contentResolver.query(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                args,
                "${MediaStore.Downloads.DATE_MODIFIED} DESC",
            )?.use { cursor ->
                if (!cursor.moveToFirst()) return "ERROR: Recording '$safeName' was not found."
                // If several rows share the name, the DESC sort on DATE_MODIFIED makes moveToFirst
                // pick the most recently modified one.
                val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID))
                val uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id)
                // The stream is read fully into memory. A null stream gives an open error, and a
                // null cursor falls through to the outer not-found message.
                context.contentResolver.openInputStream(uri)?.use { stream ->
                    stream.bufferedReader(Charsets.UTF_8).readText()
                } ?: "ERROR: Android could not open the recording."
            } ?: "ERROR: Recording '$safeName' was not found."
        } catch (error: Throwable) {
            logBridge("recording read failure", error)
            "ERROR: ${error.message ?: error.javaClass.simpleName}"
        }
    }

    /**
     * Returns null on success or a message otherwise; bindProcessToNetwork makes later network
     * traffic from the whole process use the chosen Wi-Fi network instead of the system default.
     */
    @JvmStatic
    fun bindWifiNetwork(): String? {
        return try {
            val context = appContext ?: return "Android context is not ready."
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // When more than one Wi-Fi network exists, the order of allNetworks decides which is
            // chosen; networks whose capabilities are null are skipped.
            val wifiNetwork = manager.allNetworks.firstOrNull { network ->
                val caps = manager.getNetworkCapabilities(network)
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            } ?: return "No active Wi-Fi network found. Connect Android Wi-Fi to DorteTia first."
            val ok = manager.bindProcessToNetwork(wifiNetwork)
            if (!ok) {
                return "Android refused to bind app traffic to Wi-Fi."
            }
            logBridge("bound process to Wi-Fi network")
            null
        } catch (error: Throwable) {
            logBridge("bindWifiNetwork failure", error)
            "Wi-Fi network bind failed: ${error.message ?: "unknown error"}"
        }
    }

    /**
     * Opens the first usable USB serial adapter at the given baud rate with 8 data bits, 1 stop
     * bit and no parity, and returns null on success or a message. Any existing USB or Bluetooth
     * transport is closed first, even if this open then fails.
     */
    @JvmStatic
    fun open(baudRate: Int): String? {
        synchronized(lock) {
            return try {
                logBridge("open start baud=$baudRate")
                closeLocked()
                val context = appContext ?: return "Android context is not ready."
                val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
                // findAllDrivers returns the attached devices that the usb-serial library
                // recognizes, and it runs while lock is held.
                val drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)
                logBridge("drivers found=${drivers.size}")
                if (drivers.isEmpty()) {
                    return "No USB serial adapter detected. Connect ELM327 via OTG and try again."
                }

                // Devices are tried in driver order. For each device without permission,
                // hasPermissionOrCanRequest shows the system prompt and waits up to 6 seconds, so
                // with several devices this line can block through several prompts in turn.
                val driver = drivers.firstOrNull { hasPermissionOrCanRequest(context, usbManager, it.device) }
                    ?: return "USB permission denied for all detected serial devices."
                logBridge("selected device vid=${driver.device.vendorId} pid=${driver.device.productId}")

                if (!usbManager.hasPermission(driver.device)) {
                    val granted = requestPermissionSync(context, usbManager, driver.device)
                    if (!granted) {
                        return "USB permission denied by Android."
                    }
                }

                val connection = usbManager.openDevice(driver.device)
                    ?: return "Unable to open USB device from Android USB manager."
                // Only the first port of a multi-port adapter is used.
                val port = driver.ports.firstOrNull()
                    ?: return "USB serial device has no available ports."

                try {
                    port.open(connection)
                    port.setParameters(baudRate, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
                    port.dtr = true
                    port.rts = true
                    // The fields are assigned only after every setup step has succeeded, so a
                    // failed open leaves both of them null.
                    usbConnection = connection
                    serialPort = port
                    logBridge("open success")
                    null
                } catch (error: Throwable) {
                    // The port and connection are closed here because they are not yet stored in
                    // the fields that closeLocked releases.
                    runCatching { port.close() }
                    runCatching { connection.close() }
                    logBridge("open inner failure", error)
                    "USB serial open failed: ${error.message ?: "unknown error"}"
                }
            } catch (error: Throwable) {
                logBridge("open outer crash", error)
                "USB bridge open crashed: ${error.message ?: "unknown error"}"
            }
        }
    }

    /**
     * Ping mode keeps a candidate only after it has connected and answered PING with a reply
     * containing PONG.
     */
    @JvmStatic
    fun openBluetooth(target: String): String? {
        return openBluetoothTransport(target, requireDorteTiaPing = true)
    }

    /**
     * ELM mode keeps the first candidate that connects, with no handshake, and also lets ELM-like
     * names match the "auto" target.
     */
    @JvmStatic
    fun openElmBluetooth(target: String): String? {
        return openBluetoothTransport(target, requireDorteTiaPing = false)
    }

    /**
     * Shared body of both Bluetooth openers. It checks permission and adapter state, may bond the
     * static address, filters paired devices against the target, then connects candidates in order
     * and keeps the first one that succeeds. It returns null on success, or a message listing each
     * candidate's failure.
     */
    private fun openBluetoothTransport(target: String, requireDorteTiaPing: Boolean): String? {
        synchronized(lock) {
            return try {
                // A blank target defaults to "DorteTia" in ping mode and "OBDII" in ELM mode.
                val wanted = target.trim().ifBlank { if (requireDorteTiaPing) "DorteTia" else "OBDII" }
                logBridge("openBluetooth start target=$wanted mode=${if (requireDorteTiaPing) "PiCAN2" else "ELM327"}")
                // closeLocked runs before any check, so an existing USB or Bluetooth link is
                // dropped even when this call then returns an error.
                closeLocked()
                val context = appContext ?: return "Android context is not ready."
                // BLUETOOTH_CONNECT is a runtime permission only from Android 12, so this check is
                // skipped on older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                ) {
                    return "Bluetooth permission is not granted. Allow Nearby devices/Bluetooth permission, pair with DorteTia, then connect again."
                }
                val adapter = BluetoothAdapter.getDefaultAdapter()
                    ?: return "This Android device has no Bluetooth adapter."
                if (!adapter.isEnabled) {
                    return "Bluetooth is disabled. Turn Bluetooth on and pair with DorteTia."
                }
                // Lowercasing and turning dashes into colons make "AA-BB-CC-DD-EE-FF" equal
                // "aa:bb:cc:dd:ee:ff", matching device addresses normalized the same way.
                val normalizedTarget = wanted.lowercase(Locale.US).replace("-", ":")
                // This matches six hex pairs, and it is used only in sorting, to lift an exact
                // address match above name matches.
                val addressPattern = Regex("^[0-9a-f]{2}(:[0-9a-f]{2}){5}$")
                // Direct pairing is attempted only in DorteTia mode and only for the targets
                // "auto", "dortetia" or the static address itself.
                val shouldUseInternalDorteTia = requireDorteTiaPing && (
                    normalizedTarget == "auto" || normalizedTarget == "dortetia" || normalizedTarget == PICAN2_BLUETOOTH_ADDRESS
                )
                if (shouldUseInternalDorteTia) {
                    // getRemoteDevice expects uppercase hex, which is why the address is
                    // uppercased; it returns a device object for any valid address, whether or not
                    // the device is in range.
                    val staticPiCan2 = adapter.getRemoteDevice(PICAN2_BLUETOOTH_ADDRESS.uppercase(Locale.US))
                    if (staticPiCan2.bondState != BluetoothDevice.BOND_BONDED) {
                        logBridge("starting direct DorteTia bond address=${staticPiCan2.address}")
                        // If createBond returns false, pairing did not start; true only means the
                        // request has begun.
                        if (!staticPiCan2.createBond()) {
                            return "Android could not start pairing with DorteTia ${staticPiCan2.address}. Remove any stale DorteTia entry and try again."
                        }
                        // This polls every 200 ms for up to 30 seconds while holding lock, and it
                        // stops as soon as the state is no longer BOND_BONDING; the check after
                        // the loop then decides success.
                        val bondDeadline = System.currentTimeMillis() + 30_000
                        while (System.currentTimeMillis() < bondDeadline && staticPiCan2.bondState == BluetoothDevice.BOND_BONDING) {
                            Thread.sleep(200)
                        }
                        if (staticPiCan2.bondState != BluetoothDevice.BOND_BONDED) {
                            return "Android pairing with DorteTia ${staticPiCan2.address} failed or was not confirmed. Accept the pairing prompt, then try Connect again."
                        }
                        logBridge("direct DorteTia bond complete address=${staticPiCan2.address}")
                    }
                }

                // "auto" accepts DorteTia-like names, and ELM-like names only in ELM mode. Any
                // other target matches by name substring or exact normalized address, and
                // "dortetia" also accepts DorteTia-like devices. The list is deduplicated by
                // address, then ordered: static PiCAN2 address first, exact address match second,
                // then by name.
                val pairedSppCandidates = adapter.bondedDevices.filter { device ->
                    val name = device.name.orEmpty().lowercase(Locale.US)
                    // The device address is normalized the same way as the target, so the equality
                    // test and isStaticPiCan2 work whatever the separator or case.
                    val address = device.address.orEmpty().lowercase(Locale.US).replace("-", ":")
                    val isStaticPiCan2 = address == PICAN2_BLUETOOTH_ADDRESS
                    // The static address counts as DorteTia-like whatever the name, so an unnamed
                    // bonded device at that address still matches.
                    val looksLikeDorteTia = name.contains("dortetia") || name.contains("raspberrypi") || isStaticPiCan2
                    val looksLikeElm = name.contains("obd") || name.contains("elm") || name.contains("v-link") || name.contains("vlink")
                    // For example, with target "auto" a device named "OBDII" is excluded in ping
                    // mode but kept in ELM mode, and with target "kitchen" a device named
                    // "Kitchen-Speaker" matches by substring.
                    when {
                        normalizedTarget == "auto" && looksLikeDorteTia -> true
                        normalizedTarget == "auto" && !requireDorteTiaPing && looksLikeElm -> true
                        else -> (normalizedTarget == "dortetia" && looksLikeDorteTia) ||
                            name.contains(wanted.lowercase(Locale.US)) ||
                            address == normalizedTarget
                    }
                }.distinctBy { it.address.orEmpty().uppercase(Locale.US) }
                 .sortedWith(
                     compareByDescending<BluetoothDevice> { it.address.orEmpty().lowercase(Locale.US).replace("-", ":") == PICAN2_BLUETOOTH_ADDRESS }
                         .thenByDescending { addressPattern.matches(normalizedTarget) && it.address.orEmpty().lowercase(Locale.US).replace("-", ":") == normalizedTarget }
                         .thenBy { it.name.orEmpty() }
                 )
                // When nothing matches, the message lists every bonded device with its name and
                // address.
                if (pairedSppCandidates.isEmpty()) {
                    val paired = adapter.bondedDevices.joinToString(", ") { "${it.name ?: "(unnamed)"} ${it.address}" }
                    return "Bluetooth device '$wanted' is not paired. Paired devices: ${paired.ifBlank { "none" }}."
                }

                // Cancel discovery, then try each paired candidate before returning a combined failure.
                runCatching { adapter.cancelDiscovery() }.onFailure {
                    // If discovery cannot be cancelled, the failure is logged and the connection
                    // attempts go on.
                    logBridge("discovery cancellation unavailable; continuing with paired device", it)
                }

                // This holds one "name address: reason" entry per rejected candidate, joined with
                // " | " in the final message.
                val failures = ArrayList<String>()
                for (device in pairedSppCandidates) {
                    logBridge("openBluetooth candidate name=${device.name} address=${device.address}")
                    try {
                        // connectDevice blocks until a socket connects or all three of its
                        // attempts have thrown.
                        val socket = connectDevice(device)
                        if (requireDorteTiaPing) {
                            // If verifyBridge throws, the socket is closed before the error is
                            // rethrown, because it is not yet stored where closeBluetoothLocked
                            // would release it.
                            val verified = try {
                                verifyBridge(socket)
                            } catch (error: Throwable) {
                                runCatching { socket.close() }
                                throw error
                            }
                            // A candidate with no PONG is closed and recorded, and the loop moves
                            // on to the next device.
                            if (!verified) {
                                runCatching { socket.close() }
                                failures.add("${device.name ?: "(unnamed)"} ${device.address}: no PONG")
                                continue
                            }
                        }
                        // The streams are fetched once and cached, so query and queryLineLocked
                        // read and write these objects directly.
                        bluetoothSocket = socket
                        bluetoothInput = socket.inputStream
                        bluetoothOutput = socket.outputStream
                        logBridge("openBluetooth success name=${device.name} address=${device.address}")
                        return null
                    } catch (error: Throwable) {
                        val label = "${device.name ?: "(unnamed)"} ${device.address}"
                        failures.add("$label: ${error.message ?: error.javaClass.simpleName}")
                        logBridge("openBluetooth candidate failed name=${device.name} address=${device.address}", error)
                        // If the exception comes after bluetoothSocket was assigned, for example
                        // while fetching a stream, this closes it and sets all three fields to
                        // null before the next candidate.
                        closeBluetoothLocked()
                    }
                }
                "Bluetooth bridge open failed for all matching paired devices: ${failures.joinToString(" | ")}"
            } catch (error: Throwable) {
                // Failures outside the candidate loop, such as an interrupted bonding wait, also
                // reset the Bluetooth fields.
                closeBluetoothLocked()
                logBridge("openBluetooth failure", error)
                "Bluetooth bridge open failed: ${error.message ?: "unknown error"}"
            }
        }
    }

    /**
     * Connects the candidate and closes it if connect throws, so each failed attempt releases its
     * socket before the next fallback is tried.
     */
    private fun connectSocket(candidate: BluetoothSocket): BluetoothSocket {
        try {
            candidate.connect()
            return candidate
        } catch (error: Throwable) {
            runCatching { candidate.close() }
            throw error
        }
    }

    /**
     * Tries three kinds of socket in turn: secure RFCOMM by service UUID, insecure RFCOMM by the
     * same UUID, then channel 1 through reflection. Each is tried only if the one before it threw.
     * getOrThrow rethrows the last failure, so when all three fail the caller sees the channel-1
     * error.
     */
    private fun connectDevice(device: BluetoothDevice): BluetoothSocket {
        var result = runCatching { connectSocket(device.createRfcommSocketToServiceRecord(SPP_UUID)) }
        result.exceptionOrNull()?.let { secureError ->
            result = runCatching {
                logBridge("secure RFCOMM failed for ${device.name}/${device.address}; trying insecure SPP", secureError)
                connectSocket(device.createInsecureRfcommSocketToServiceRecord(SPP_UUID))
            }
        }
        result.exceptionOrNull()?.let { insecureError ->
            result = runCatching {
                logBridge("insecure SPP failed for ${device.name}/${device.address}; trying RFCOMM channel 1", insecureError)
                // Last resort: the hidden createRfcommSocket(int) on RFCOMM channel 1.
                val method = device.javaClass.getMethod("createRfcommSocket", Integer.TYPE)
                // getMethod throws if the hidden method does not exist, and invoke wraps errors
                // raised by it in InvocationTargetException; either one becomes the error that
                // getOrThrow rethrows.
                connectSocket(method.invoke(device, 1) as BluetoothSocket)
            }
        }
        return result.getOrThrow()
    }


    /**
     * Sends PING and a newline, then polls for up to 1.8 seconds and returns true as soon as the
     * gathered text contains PONG in any case. It reads only the number of bytes available()
     * reports and sleeps 20 ms when nothing is waiting. Text builds up in response, so a PONG
     * split across reads still matches.
     */
    private fun verifyBridge(socket: BluetoothSocket): Boolean {
        val localInput = socket.inputStream
        val localOutput = socket.outputStream
        localOutput.write("PING\n".toByteArray(Charsets.US_ASCII))
        localOutput.flush()
        val response = StringBuilder()
        val buffer = ByteArray(256)
        val deadline = System.currentTimeMillis() + 1_800
        while (System.currentTimeMillis() < deadline) {
            val available = localInput.available()
            if (available > 0) {
                val count = localInput.read(buffer, 0, minOf(buffer.size, available))
                if (count > 0) response.append(String(buffer, 0, count, Charsets.US_ASCII))
                if (response.contains("PONG", ignoreCase = true)) return true
            } else {
                Thread.sleep(20)
            }
        }
        // Only the first 160 characters that arrived are logged.
        logBridge("Bluetooth candidate did not answer PING: ${response.toString().take(160)}")
        return false
    }

    /**
     * Sends the command with a carriage return over USB when serialPort is set, or over the
     * Bluetooth streams otherwise, and gathers text until a '>' arrives or the deadline passes. It
     * returns the raw text with NUL characters removed, "NO DATA" if nothing came, or a message on
     * error.
     */
    @JvmStatic
    fun query(command: String, timeoutMs: Int): String {
        synchronized(lock) {
            return try {
                logBridge("query start cmd=${command.take(32)} timeout=$timeoutMs")
                val writeBytes = "$command\r".toByteArray(Charsets.US_ASCII)
                val merged = StringBuilder()
                val buffer = ByteArray(512)
                // The wait is at least 800 ms: a timeoutMs of 300 gives 800 ms, and 2000 gives
                // 2000 ms.
                val deadline = System.currentTimeMillis() + timeoutMs.coerceAtLeast(800)

                val port = serialPort
                if (port != null) {
                    // The USB write timeout is at least 300 ms, separate from the read deadline
                    // set above.
                    port.write(writeBytes, timeoutMs.coerceAtLeast(300))
                    while (System.currentTimeMillis() < deadline) {
                        // A read error counts as zero bytes, so the loop keeps polling until the
                        // deadline instead of failing the query.
                        val count = runCatching { port.read(buffer, DEFAULT_QUERY_SLICE_MS) }.getOrDefault(0)
                        if (count > 0) {
                            merged.append(String(buffer, 0, count, Charsets.US_ASCII))
                            // The check runs on all the text gathered so far, so the prompt is
                            // found whichever read brings it.
                            if (merged.contains(">")) break
                        }
                    }
                } else {
                    // Both streams are null when no transport is open, which gives a not-connected
                    // message.
                    val localInput = bluetoothInput ?: return "ELM327 transport is not connected."
                    val localOutput = bluetoothOutput ?: return "ELM327 transport is not connected."
                    // Bytes left over from earlier commands are drained so they do not mix into
                    // this reply; the USB path does not drain.
                    while (localInput.available() > 0) {
                        val drop = ByteArray(minOf(localInput.available(), buffer.size))
                        localInput.read(drop)
                    }
                    localOutput.write(writeBytes)
                    localOutput.flush()
                    while (System.currentTimeMillis() < deadline) {
                        val available = localInput.available()
                        if (available > 0) {
                            val count = localInput.read(buffer, 0, minOf(buffer.size, available))
                            if (count > 0) {
                                merged.append(String(buffer, 0, count, Charsets.US_ASCII))
                                if (merged.contains(">")) break
                            }
                        } else {
                            Thread.sleep(20)
                        }
                    }
                }

                // NULs are removed before the blank check, so a reply made only of NULs reports NO
                // DATA.
                val response = merged.toString().replace("\u0000", "")
                if (response.isBlank()) {
                    logBridge("query end: NO DATA")
                    "NO DATA"
                } else {
                    logBridge("query end chars=${response.length}")
                    response
                }
            } catch (error: Throwable) {
                logBridge("query failure", error)
                "ELM327 transport query failed: ${error.message ?: "unknown error"}"
            }
        }
    }

    /**
     * Sends a line-protocol command over Bluetooth. For SEND commands it keeps collecting until
     * 250 ms pass with no new bytes after an RX line has been seen.
     */
    @JvmStatic
    fun queryLine(command: String, timeoutMs: Int): String {
        return synchronized(lock) {
            queryLineLocked(command, timeoutMs, 250L)
        }
    }

    /**
     * Works like queryLine, but a SEND command returns as soon as any RX line has arrived.
     */
    @JvmStatic
    fun queryLineImmediate(command: String, timeoutMs: Int): String {
        return synchronized(lock) {
            queryLineLocked(command, timeoutMs, 0L)
        }
    }

    /**
     * The caller must hold lock. It drains stale input, writes the trimmed command with a newline,
     * then reads until a stop condition or a deadline of at least 1.2 seconds. Non-SEND commands
     * stop at a line that equals OK or starts with ERR. SEND commands stop at the first RX line
     * when rxQuietMs is 0, or after rxQuietMs of silence once an RX line is seen. It returns the
     * text without NULs, an empty string if nothing came, or a message.
     */
    private fun queryLineLocked(command: String, timeoutMs: Int, rxQuietMs: Long): String {
        return try {
                val localInput = bluetoothInput ?: return "Bluetooth bridge is not connected."
                val localOutput = bluetoothOutput ?: return "Bluetooth bridge is not connected."
                val normalizedCommand = command.trim()
                logBridge("queryLine start cmd=${normalizedCommand.take(64)} timeout=$timeoutMs")
                while (localInput.available() > 0) {
                    val drop = ByteArray(minOf(localInput.available(), 512))
                    localInput.read(drop)
                }
                localOutput.write("$normalizedCommand\n".toByteArray(Charsets.US_ASCII))
                localOutput.flush()
                val merged = StringBuilder()
                val buffer = ByteArray(512)
                // A timeoutMs of 500 waits 1200 ms, and 3000 waits 3000 ms.
                val deadline = System.currentTimeMillis() + timeoutMs.coerceAtLeast(1_200)
                val expectsMultilineRx = normalizedCommand.uppercase(Locale.US).startsWith("SEND ")
                // 0 means no RX line has been seen yet, and the quiet-time exit below applies only
                // after this is set.
                var lastRxAt = 0L
                while (System.currentTimeMillis() < deadline) {
                    val available = localInput.available()
                    if (available > 0) {
                        val count = localInput.read(buffer, 0, minOf(buffer.size, available))
                        if (count > 0) {
                            merged.append(String(buffer, 0, count, Charsets.US_ASCII))
                            // The text gathered so far is split and trimmed again on every read,
                            // so a line that arrives in pieces is judged once it is whole; "O"
                            // followed by "K" matches OK only after the second read.
                            val lines = merged.toString().lineSequence()
                                .map { it.trim() }
                                .toList()
                            if (expectsMultilineRx) {
                                // Once any RX line is present, each later read refreshes lastRxAt,
                                // which keeps moving the quiet window forward while data keeps
                                // arriving.
                                if (lines.any { it.uppercase(Locale.US).startsWith("RX ") }) {
                                    lastRxAt = System.currentTimeMillis()
                                    if (rxQuietMs == 0L) break
                                }
                            } else if (lines.any { line -> line.equals("OK", ignoreCase = true) || line.uppercase(Locale.US).startsWith("ERR") }) {
                                break
                            }
                        }
                    } else {
                        // Silence is measured only while no bytes are waiting. With rxQuietMs 250
                        // and the last read at t=1000 ms, the loop ends at the first idle poll at
                        // or after t=1250 ms.
                        if (expectsMultilineRx && lastRxAt > 0 && System.currentTimeMillis() - lastRxAt >= rxQuietMs) break
                        Thread.sleep(20)
                    }
                }
                val response = merged.toString().replace("\u0000", "")
                if (response.isBlank()) {
                    logBridge("queryLine end: empty")
                    ""
                } else {
                    logBridge("queryLine end chars=${response.length}")
                    response
                }
            } catch (error: Throwable) {
                logBridge("queryLine failure", error)
                "Bluetooth bridge query failed: ${error.message ?: "unknown error"}"
            }
    }

    /**
     * close takes lock, so it waits for any query or open in progress to finish before tearing
     * down.
     */
    @JvmStatic
    fun close() {
        synchronized(lock) {
            logBridge("close requested")
            closeLocked()
        }
    }

    /**
     * The caller must hold lock. It closes the USB port, then the USB connection, then the
     * Bluetooth objects, each inside its own runCatching so one failure does not stop the rest,
     * and then clears the USB fields.
     */
    private fun closeLocked() {
        runCatching { serialPort?.close() }
        runCatching { usbConnection?.close() }
        closeBluetoothLocked()
        serialPort = null
        usbConnection = null
        logBridge("close complete")
    }

    /**
     * Closes both streams before the socket and then sets all three fields to null; it runs on a
     * full close and between failed Bluetooth candidates.
     */
    private fun closeBluetoothLocked() {
        runCatching { bluetoothInput?.close() }
        runCatching { bluetoothOutput?.close() }
        runCatching { bluetoothSocket?.close() }
        bluetoothInput = null
        bluetoothOutput = null
        bluetoothSocket = null
    }

    /**
     * Returns true at once if permission is already held; otherwise it asks the user and blocks
     * until an answer or the 6-second timeout.
     */
    private fun hasPermissionOrCanRequest(context: Context, manager: UsbManager, device: UsbDevice): Boolean {
        if (manager.hasPermission(device)) return true
        return requestPermissionSync(context, manager, device)
    }

    /**
     * Turns the asynchronous USB permission prompt into a blocking call: a receiver registered for
     * ACTION_USB_PERMISSION records the grant flag for the matching device id and releases the
     * latch. It returns false if the user denies, if 6 seconds pass with no answer, or on any
     * exception.
     */
    private fun requestPermissionSync(context: Context, manager: UsbManager, device: UsbDevice): Boolean {
        return try {
            logBridge("requestPermission start deviceId=${device.deviceId}")
            val latch = CountDownLatch(1)
            var granted = false
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context?, intent: Intent?) {
                    // Broadcasts with another action or another device id are ignored, so a reply
                    // about a different adapter does not release the latch.
                    if (intent?.action != ACTION_USB_PERMISSION) return
                    val incoming = usbDeviceExtra(intent)
                    if (incoming?.deviceId != device.deviceId) return
                    granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    latch.countDown()
                }
            }
            val filter = IntentFilter(ACTION_USB_PERMISSION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From Android 13 the receiver is registered as not exported, so it receives
                // broadcasts only from the system or this app.
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(receiver, filter)
            }

            try {
                // FLAG_MUTABLE is set from Android 12 because the system must add EXTRA_DEVICE and
                // EXTRA_PERMISSION_GRANTED to this intent when it fires.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_MUTABLE
                } else {
                    0
                }
                val permissionIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    Intent(ACTION_USB_PERMISSION),
                    flags
                )
                manager.requestPermission(device, permissionIntent)
                // The result of await is ignored; on timeout granted stays false.
                latch.await(6, TimeUnit.SECONDS)
            } finally {
                // The receiver is unregistered whether the wait ended with an answer, a timeout or
                // an exception.
                runCatching { context.unregisterReceiver(receiver) }
            }
            logBridge("requestPermission result granted=$granted")
            granted
        } catch (error: Throwable) {
            logBridge("requestPermission failure", error)
            false
        }
    }

    /**
     * Reads EXTRA_DEVICE with the typed getParcelableExtra from Android 13, and before that with
     * the deprecated untyped form and an as? cast; a missing extra or one of the wrong type gives
     * null.
     */
    private fun usbDeviceExtra(intent: Intent): UsbDevice? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            val extra: Parcelable? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
            extra as? UsbDevice
        }
    }

    /**
     * Writes to logcat and appends to dortetia-android.log in filesDir. Before init() only logcat
     * is written, and file errors are ignored so logging never throws.
     */
    private fun logBridge(message: String, error: Throwable? = null) {
        val context = appContext
        val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        val line = if (error == null) {
            "[$timestamp] $message\n"
        } else {
            "[$timestamp] $message :: ${error.javaClass.simpleName}: ${error.message}\n"
        }
        // Only the message goes to logcat, where Log.e also prints the stack trace, while the file
        // line holds the error's class name and message instead.
        if (error == null) {
            Log.i("DorteTia", message)
        } else {
            Log.e("DorteTia", message, error)
        }
        if (context != null) {
            runCatching {
                val file = File(context.filesDir, "dortetia-android.log")
                file.appendText(line)
            }
        }
    }
}
