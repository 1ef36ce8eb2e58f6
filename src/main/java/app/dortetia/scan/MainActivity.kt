/*
 * One activity whose onCreate does all of its work in a fixed order: it lays out the screen, sets
 * up the bridge, and only then may ask for Bluetooth permission, without waiting for the user's
 * answer.
 */
package app.dortetia.scan

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

/**
 * Launcher activity. It starts the process-wide bridge that the native core reaches through JNI
 * and, on Android 12+, asks for BLUETOOTH_CONNECT, without which the Bluetooth paths refuse.
 */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The application context lives as long as the process, so it suits a process-wide object
        // better than this activity does.
        AndroidElmBridge.init(applicationContext)
        // BLUETOOTH_CONNECT only exists from API 31 (S), so on older versions the check and the
        // request are skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), REQUEST_BLUETOOTH_CONNECT)
        }
    }

    private companion object {
        const val REQUEST_BLUETOOTH_CONNECT = 1
    }
}
