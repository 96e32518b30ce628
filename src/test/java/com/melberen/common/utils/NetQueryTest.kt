/*
 * Checks the network queries against the connectivity and telephony shadows. Each case swaps the
 * capabilities of the active network and reads back the connected flag, the numeric state, the
 * NetType and VPN use. The second test covers signal strength from LTE cell info, proxy detection,
 * the format of local addresses and the Wi-Fi settings intent.
 */
package com.melberen.common.utils

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.provider.Settings
import android.telephony.TelephonyManager
import com.melberen.common.getContextGlobal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class NetQueryTest {

    private val app = getContextGlobal()
    private val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * The capabilities hold a single transport, so each case tests that transport alone.
     */
    private fun capabilities(transport: Int) =
        ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) }

    @Test
    fun networkQueriesReadTheActiveNetwork() {
        val shadowCm = shadowOf(cm)
        shadowCm.setNetworkCapabilities(cm.activeNetwork, capabilities(NetworkCapabilities.TRANSPORT_WIFI))
        assertTrue(isNetworkConnected())
        // From the assertions, the state codes are 2 for Wi-Fi, 1 for cellular and 0 for VPN.
        assertEquals(2, getNetWorkState())
        assertEquals(NetType.TYPE_WIFI, getNetWorkType())
        assertFalse(isVpnUsed())

        shadowCm.setNetworkCapabilities(cm.activeNetwork, capabilities(NetworkCapabilities.TRANSPORT_CELLULAR))
        val telephony = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        for ((radio, type) in listOf(
            TelephonyManager.NETWORK_TYPE_LTE to NetType.TYPE_4G, TelephonyManager.NETWORK_TYPE_NR to NetType.TYPE_5G,
            TelephonyManager.NETWORK_TYPE_UMTS to NetType.TYPE_3G, TelephonyManager.NETWORK_TYPE_EDGE to NetType.TYPE_2G,
        )) {
            // Over a cellular transport, NetType follows the telephony radio type, so each radio
            // must map to its own generation.
            shadowOf(telephony).setNetworkType(radio)
            assertEquals(type, getNetWorkType())
        }
        assertEquals(1, getNetWorkState())

        shadowCm.setNetworkCapabilities(cm.activeNetwork, capabilities(NetworkCapabilities.TRANSPORT_VPN))
        assertTrue(isVpnUsed())
        // A VPN-only network reports state 0.
        assertEquals(0, getNetWorkState())

        // A disconnected active NetworkInfo makes both the connected check and the type query
        // report no network.
        shadowCm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED))
        assertFalse(isNetworkConnected())
        assertEquals(NetType.TYPE_NULL, getNetWorkType())
    }

    @Test
    fun signalProxyAddressesAndSettings() {
        // With no cell info, the signal strength is -1.
        assertEquals(-1, getNetSignalStrength())
        val telephony = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        shadowOf(telephony).setAllCellInfo(listOf(CellInfoLteBuilder.newBuilder()
            .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-100).build()).build()))
        // from API 29 the cells need fine location; coarse alone would make Android throw
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // With only coarse permission, the cells are not read and the strength stays -1.
        assertEquals(-1, getNetSignalStrength())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Once fine location is granted, the LTE cell's RSRP of -100 is returned as the strength.
        assertEquals(-100, getNetSignalStrength())
        assertFalse(isProxy(app))
        // The host's network interfaces vary, so only the format is checked: empty or dotted-quad
        // for IPv4, and empty or containing a colon for IPv6.
        val ip4 = getLocalIp4Address()
        assertTrue(ip4.isEmpty() || ip4.matches(Regex("""\d+\.\d+\.\d+\.\d+""")))
        assertTrue(getLocalIp6Address().let { it.isEmpty() || it.contains(":") })
        val current = RuntimeEnvironment.getApplication()
        current.openWifiSetting()
        // openWifiSetting starts its intent through the receiving context, so the intent is read
        // from that application's shadow.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(current).nextStartedActivity.action)
    }
}
