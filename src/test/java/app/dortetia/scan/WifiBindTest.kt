/*
 * Tests that AndroidElmBridge.bindWifiNetwork binds the process to the Wi-Fi network and to no
 * other, using the shadow ConnectivityManager. Each test starts from an empty network list and
 * adds networks that carry both a legacy NetworkInfo type and a transport capability, so either
 * way of telling Wi-Fi from mobile gives the same answer.
 */
package app.dortetia.scan

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class WifiBindTest {
    private lateinit var connectivity: ConnectivityManager

    @Before
    fun start() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        // Clearing the shadow's networks leaves only the ones each test adds.
        shadowOf(connectivity).clearAllNetworks()
    }

    /**
     * netId only tells the networks apart, while type and transport both mark the kind of network.
     */
    private fun addNetwork(netId: Int, type: Int, transport: Int) = ShadowNetwork.newInstance(netId).also { network ->
        shadowOf(connectivity).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true))
        val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) }
        shadowOf(connectivity).setNetworkCapabilities(network, caps)
    }

    @Test
    fun bindsTheProcessToTheWifiNetwork() {
        // The mobile network is added first, so the bind must choose by kind rather than take the
        // first network.
        addNetwork(7, ConnectivityManager.TYPE_MOBILE, NetworkCapabilities.TRANSPORT_CELLULAR)
        val wifi = addNetwork(42, ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI)

        assertNull(AndroidElmBridge.bindWifiNetwork())
        assertEquals(wifi, connectivity.boundNetworkForProcess)
    }

    @Test
    fun reportsWhenThereIsNoWifiNetwork() {
        addNetwork(7, ConnectivityManager.TYPE_MOBILE, NetworkCapabilities.TRANSPORT_CELLULAR)

        assertEquals("No active Wi-Fi network found. Connect Android Wi-Fi to DorteTia first.", AndroidElmBridge.bindWifiNetwork())
        // When the bind fails, the process binding is expected to stay unset.
        assertNull(connectivity.boundNetworkForProcess)
    }
}
