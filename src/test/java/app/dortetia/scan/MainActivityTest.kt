/*
 * Launches MainActivity through Robolectric and checks what the launch leaves behind: its title,
 * theme and status-bar colour, a "Bridge init" line in the app's log file, and a BLUETOOTH_CONNECT
 * request.
 */
package app.dortetia.scan

import android.Manifest
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchShowsTitledMainLayoutInitialisesBridgeAndAsksForBluetooth() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals(activity.getString(R.string.main_activity_title), activity.actionBar!!.title)
        assertEquals(R.style.Theme_DorteTia, activity.packageManager.getActivityInfo(activity.componentName, 0).themeResource)
        assertEquals(activity.getColor(R.color.dortetia_status_bar), activity.window.statusBarColor)
        // The file name and its place in filesDir are fixed by the test, and the file must already
        // hold the init line once setup() has returned.
        val log = File(activity.filesDir, "dortetia-android.log").readText()
        assertTrue(log.contains("Bridge init"))
        // lastRequestedPermission is only set if requestPermissions ran, which MainActivity does
        // only on API 31 and later.
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.BLUETOOTH_CONNECT))
        println("MainActivity started, titled '${activity.title}'; ${log.lines().first { "Bridge init" in it }}")
    }
}
