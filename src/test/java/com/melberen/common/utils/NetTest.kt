/*
 * Drives the network-change dispatch through Robolectric's shadow ConnectivityManager. It takes
 * the one callback the code registered there and feeds it availability, capability and loss events
 * by hand. A plain listener and an activity are registered, but the fragment inside that activity
 * never is, yet all three are expected to record the same states. States arrive only after the
 * main looper runs. Unregistering, release and register are then checked against the recorded
 * lists and the shadow's callback set.
 */
package com.melberen.common.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.melberen.common.getContextGlobal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NetTest {

    class Recorder : INetChangeProtocol {
        val states = mutableListOf<Int>()
        override fun netChanged(state: Int) {
            states.add(state)
        }
    }

    class NetActivity : FragmentActivity(), INetChangeProtocol {
        val states = mutableListOf<Int>()
        override fun netChanged(state: Int) {
            states.add(state)
        }
    }

    class NetFragment : Fragment(), INetChangeProtocol {
        val states = mutableListOf<Int>()
        override fun netChanged(state: Int) {
            states.add(state)
        }
    }

    private val app = getContextGlobal()
    private val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private fun capabilities(transport: Int) =
        ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) }

    /**
     * Runs main-looper tasks due within 100 ms. Delivery is posted rather than made inside the
     * callback, so each assertion on the lists needs this first.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    @Test
    fun networkChangesReachActivitiesFragmentsAndListeners() {
        val activity = Robolectric.buildActivity(NetActivity::class.java).setup().get()
        val fragment = NetFragment()
        activity.supportFragmentManager.beginTransaction().add(fragment, "net").commitNow()
        val listener = Recorder()
        registerNetChangeListener(listener)
        registerNetChangeListener(activity)
        // single() fails on zero or on several callbacks, so the two registrations must share one
        // system callback.
        val callback = shadowOf(cm).networkCallbacks.single()
        val wifi = ShadowNetwork.newInstance(1)
        val cell = ShadowNetwork.newInstance(2)

        callback.onAvailable(wifi)
        callback.onCapabilitiesChanged(wifi, capabilities(NetworkCapabilities.TRANSPORT_WIFI))
        assertTrue(listener.states.isEmpty())
        idle()
        for (states in listOf(listener.states, activity.states, fragment.states)) assertEquals(listOf(2, 3), states)

        // These three events add only one state, -2, to the listener's list.
        callback.onAvailable(cell)
        callback.onCapabilitiesChanged(cell, capabilities(NetworkCapabilities.TRANSPORT_CELLULAR))
        callback.onLost(wifi)
        idle()
        assertEquals(listOf(2, 3, -2), listener.states)

        // From here the listener must stay at three states, while the activity goes on to receive
        // -1 and then 0.
        unregisterNetChangeListener(listener)
        callback.onLost(cell)
        idle()
        assertEquals(listOf(2, 3, -2, -1, 0), activity.states)
        assertEquals(3, listener.states.size)

        NetConnectService.release()
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
        NetConnectService.register()
        assertEquals(1, shadowOf(cm).networkCallbacks.size)
    }
}
