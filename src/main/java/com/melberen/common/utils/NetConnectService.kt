/*
 * Watches connectivity through a ConnectivityManager callback and turns its events into integer
 * codes. Those codes are merged over a 100 ms window on a main-looper handler. Each batch is then
 * sent to the activities in ActivityExt.netChangeImpl and their fragments, to the global context
 * and to netChangedListener. netState and netAvailable are shared between the callback thread and
 * the main thread. register must run before any events arrive, and release unregisters so that
 * register can run again.
 */
package com.melberen.common.utils

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.os.Message
import androidx.fragment.app.FragmentActivity
import com.melberen.common.getContextGlobal

object NetConnectService {
    //未知 = -3
    //Wi-Fi断开 = -2, 数据网断开 = -1
    //全部断开 = 0, 有网 = 3
    //数据网 = 1, Wi-Fi网 = 2
    private val netHandler = object : Handler(Looper.getMainLooper()) {
        // Reads the fields when the message is delivered, not when it was sent, so only the latest
        // values in a window are dispatched.
        override fun handleMessage(msg: Message) {
            if (msg.what == 0) {
                netChangeNotice(netState, netAvailable)
            }
        }
    }
    /**
     * Written on the callback thread and read on the main thread. It starts at NETWORK_DEFAULT,
     * and no notice goes out until a Wi-Fi, mobile or off code has been recorded.
     */
    @Volatile
    private var netState: Int = INetChangeProtocol.NETWORK_DEFAULT
    /**
     * Holds a pending NONE or AVAILABLE code; null means none is pending.
     */
    @Volatile
    private var netAvailable: Int? = null

    private fun netChangeNotice(netState: Int, netAvailable: Int?) {
        // Returning here leaves netAvailable uncleared, so an early AVAILABLE is delivered
        // together with the first state code.
        if (netState == INetChangeProtocol.NETWORK_DEFAULT) return
        // Cleared before dispatch so each availability code is delivered once, while netState
        // keeps its value; the parameter already holds the value to send.
        NetConnectService.netAvailable = null
        try {
            for (activity in ActivityExt.netChangeImpl) {
                // Work is posted to each activity's UI thread: its fragments are notified first,
                // then the activity itself.
                activity.runOnUiThread(object : Runnable {
                    override fun run() {
                        if (activity is FragmentActivity) {
                            val fragmentManager = activity.supportFragmentManager
                            val fragments = fragmentManager.fragments
                            fragments.forEach {
                                netChangeNotice(it as? INetChangeProtocol, netState, netAvailable)
                            }
                        }
                        netChangeNotice(activity as? INetChangeProtocol, netState, netAvailable)
                    }
                })

            }

            // The global context and the listeners are notified directly on the handler's main
            // thread.
            netChangeNotice(getContextGlobal() as? INetChangeProtocol, netState, netAvailable)
            netChangedListener.forEach {
                netChangeNotice(it, netState, netAvailable)
            }
        } catch (ex: Throwable) {

        }
    }

    /**
     * Sends the state code first, then the availability code if there is one; a null or
     * non-implementing target is skipped.
     */
    fun netChangeNotice(impl: INetChangeProtocol?, netState: Int, netAvailable: Int?) {
        impl?.let {
            impl.netChanged(netState)
            netAvailable?.let { net ->
                impl.netChanged(net)
            }
        }
    }

    /**
     * 0 和 3 记录为网络可用性，其余记录为网络状态；100ms 内的变化合并后统一通知
     */
    private fun netChange(net: Int) {
        // Every incoming code, including availability codes, is compared only with netState, so a
        // repeat of the current state is dropped.
        if (net == netState) return
        // Removing the pending message restarts the 100 ms window. For example, WIFI_OFF at 0 ms
        // and NONE at 30 ms yield one notice at 130 ms with -2 and then 0.
        if (netHandler.hasMessages(0)) {
            netHandler.removeMessages(0)
        }

        if (net != INetChangeProtocol.NETWORK_NONE && net != INetChangeProtocol.NETWORK_AVAILABLE) {
            netState = net
        } else {
            netAvailable = net
        }
        netHandler.sendEmptyMessageDelayed(0, 100)
    }

    fun register() {
        // The callback is stored even when registration throws, so a later call returns here
        // without retrying.
        if (networkCallback != null) return
        val callback = NetworkCallbackImpl()
        try {
            val manager =
                getContextGlobal().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val request = NetworkRequest.Builder().build()
            manager.registerNetworkCallback(request, callback)
        } catch (ex: Throwable) {
            logStackTrace("default", ex)
        }
        networkCallback = callback
    }

    @SuppressLint("NewApi")
    fun release() {
        // Does nothing if not registered; clearing the field lets register run again.
        networkCallback?.let {
            try {
                val manager =
                    getContextGlobal().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                manager.unregisterNetworkCallback(it)
            } catch (ex: Throwable) {
                logStackTrace("default", ex)
            }
            networkCallback = null
        }
    }

    class NetworkCallbackImpl : ConnectivityManager.NetworkCallback() {
        /**
         * Maps Network.toString() to the Wi-Fi or mobile code, so onLost knows which off code to
         * send.
         */
        private val netMap = HashMap<String, Int>()
        /**
         * Makes sure AVAILABLE is sent once per period of connectivity; it is reset when the last
         * tracked network is lost.
         */
        private var hasNet = false
        override fun onAvailable(network: Network) {
            if (!hasNet) {
                hasNet = true
                netChange(INetChangeProtocol.NETWORK_AVAILABLE)
            }
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            try {
                // Wi-Fi is checked first, so a network reporting both transports counts as Wi-Fi.
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    val key = network.toString()
                    netMap[key] = INetChangeProtocol.NETWORK_WIFI
                    netChange(INetChangeProtocol.NETWORK_WIFI)
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    val key = network.toString()
                    netMap[key] = INetChangeProtocol.NETWORK_MOBILE
                    netChange(INetChangeProtocol.NETWORK_MOBILE)
                } else {
                    //其他类型只记录日志
                    log("default", "$networkCapabilities")
                }
            } catch (ex: Throwable) {

            }
        }

        override fun onLost(network: Network) {
            // Networks never recorded as Wi-Fi or cellular are ignored here.
            val netType = netMap[network.toString()]
            netType?.let {
                val newNetChangeEvent = if (netType == INetChangeProtocol.NETWORK_WIFI) {
                    INetChangeProtocol.NETWORK_WIFI_OFF
                } else {
                    INetChangeProtocol.NETWORK_MOBILE_OFF
                }
                netChange(newNetChangeEvent)
                netMap.remove(network.toString())
                // The off code and NONE arrive within the same 100 ms window, so they merge into
                // one notice.
                if (netMap.isEmpty()) {
                    netChange(INetChangeProtocol.NETWORK_NONE)
                    hasNet = false
                }
            }
        }

    }

    private var networkCallback: NetworkCallbackImpl? = null
}
