/*
 * Reads the device's network state through the global context: connectivity, transport (Wi-Fi or
 * cellular), VPN and system proxy use, local IPv4 and IPv6 addresses, cell signal strength and the
 * cellular generation. getNetWorkType builds on isNetworkConnected and then getNetWorkState before
 * it reads the telephony type. A module-wide set of INetChangeProtocol listeners is filled and
 * emptied through the register and unregister functions. The address, connectivity and type
 * queries catch exceptions and fall back to an empty string, false or an unknown type instead of
 * failing.
 */
package com.melberen.common.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Proxy
import android.os.Build
import android.provider.Settings
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoWcdma
import android.telephony.TelephonyManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.melberen.common.getContextGlobal
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.NetworkInterface

/**
 * Only registerNetChangeListener adds here, and only for listeners that are neither an Activity
 * nor a Fragment; as a HashSet it keeps one copy of equal listeners and is not synchronized, so
 * concurrent changes need outside locking.
 */
internal val netChangedListener = hashSetOf<INetChangeProtocol>()

/**
 * An Activity or Fragment passed here is only logged and never stored, so it receives nothing
 * through this set; any other listener is added once, and re-adding it has no effect.
 */
fun registerNetChangeListener(listener: INetChangeProtocol) {
    when (listener) {
        is Activity -> {
            log("default", "multiple registration")
        }
        is Fragment -> {
            log("default", "multiple registration")
        }
        else -> {
            netChangedListener.add(listener)
        }
    }
}

/**
 * Removing a listener that was never added, such as an Activity or Fragment, does nothing.
 */
fun unregisterNetChangeListener(listener: INetChangeProtocol) {
    netChangedListener.remove(listener)
}

/**
 * FLAG_ACTIVITY_NEW_TASK lets this run on a non-Activity context such as the application context,
 * where starting an activity without a new task throws.
 */
fun Context.openWifiSetting() {
    startActivity(
        Intent(Settings.ACTION_WIFI_SETTINGS)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}

/**
 * Walks every interface and its addresses in enumeration order and returns the first non-loopback
 * IPv4 address; with none found or on any exception the result is an empty string.
 */
fun getLocalIp4Address(): String {
    try {
        val en = NetworkInterface.getNetworkInterfaces()
        while (en.hasMoreElements()) {
            val inetAddresses = en.nextElement().inetAddresses
            while (inetAddresses.hasMoreElements()) {
                val address = inetAddresses.nextElement()
                if (!address.isLoopbackAddress && address is Inet4Address)
                    return address.hostAddress ?: ""
            }
        }
    } catch (e: Exception) {
    }
    return ""
}

/**
 * Same walk as getLocalIp4Address but for IPv6; nothing filters link-local addresses, so the first
 * match can be one of those, carrying a scope suffix in its text form.
 */
fun getLocalIp6Address(): String {
    try {
        val en = NetworkInterface.getNetworkInterfaces()
        while (en.hasMoreElements()) {
            val inetAddresses = en.nextElement().inetAddresses
            while (inetAddresses.hasMoreElements()) {
                val address = inetAddresses.nextElement()
                if (!address.isLoopbackAddress && address is Inet6Address)
                    return address.hostAddress ?: ""
            }
        }
    } catch (e: Exception) {
    }
    return ""
}

fun isNetworkConnected(): Boolean {
    var netInfo: NetworkInfo? = null
    try {
        // A failed service lookup or cast leaves netInfo null, which makes the result false.
        val manager = getContextGlobal().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        netInfo = manager.activeNetworkInfo
    } catch (e: Exception) {
    }
    // Both flags must hold: a connected but unavailable network, or no active network at all,
    // gives false.
    return netInfo?.isConnected == true && netInfo.isAvailable
}

/**
 * The answer comes only from the system-wide default proxy; ctx is not read. For example, port
 * 8080 with an empty host still gives false, because both a positive port and a non-empty host are
 * required.
 */
fun isProxy(ctx: Context): Boolean {
    var isProxy = false
    val proxyPort = Proxy.getDefaultPort()
    if (proxyPort > 0) {
        val proxyAddress: String? = Proxy.getDefaultHost()
        if (proxyAddress != null && proxyAddress.isNotEmpty()) {
            isProxy = true
        }
    }
    return isProxy
}

/**
 * Whether the active network uses a VPN transport.
 */
fun isVpnUsed(): Boolean {
    // activeNetwork needs API 23, so older releases always report no VPN.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        return false
    }
    val service = getContextGlobal().getSystemService(Context.CONNECTIVITY_SERVICE)
    if (service is ConnectivityManager) {
        val activeNetwork = service.activeNetwork
        val cap = service.getNetworkCapabilities(activeNetwork)
        // With no active network the capabilities come back null, and the null-safe comparison
        // turns that into false.
        return cap?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
    }
    return false
}

/**
 * 0 NullType <br/>
 * 1 Mobile <br/>
 * 2 Wifi <br/>
 */

fun getNetWorkState(): Int {
    val manager: ConnectivityManager = getContextGlobal().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // From API 23 only the active network is checked: Wi-Fi wins over cellular when both
    // transports are present, and any other transport, such as Ethernet, falls through to
    // NETWORK_NONE below.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val networkCapabilities = manager.getNetworkCapabilities(manager.activeNetwork)
            ?: return INetChangeProtocol.NETWORK_NONE
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return INetChangeProtocol.NETWORK_WIFI
        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return INetChangeProtocol.NETWORK_MOBILE
        }
    } else {
        // Below API 23 the first network that is both connected and available decides the result;
        // if it is neither Wi-Fi nor mobile the answer is NETWORK_NONE even when a later network
        // is Wi-Fi.
        val networks: Array<Network> = manager.allNetworks
        for (network in networks) {
            val networkInfo = manager.getNetworkInfo(network)
            if (networkInfo != null && networkInfo.isConnected && networkInfo.isAvailable) {
                when (networkInfo.type) {
                    ConnectivityManager.TYPE_WIFI -> return INetChangeProtocol.NETWORK_WIFI
                    ConnectivityManager.TYPE_MOBILE -> return INetChangeProtocol.NETWORK_MOBILE
                    else -> return INetChangeProtocol.NETWORK_NONE
                }
            }
        }
    }
    return INetChangeProtocol.NETWORK_NONE
}

/**
 * Returns the dBm of the last LTE, GSM, CDMA or WCDMA entry in allCellInfo, since each match
 * overwrites the previous one. Returns -1 without location permission (fine from API 29, which
 * allCellInfo needs there, else coarse), without a telephony service, or with no matching cell.
 */
fun getNetSignalStrength(): Int {
    var result = -1
    if (ActivityCompat.checkSelfPermission(
            getContextGlobal(),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) Manifest.permission.ACCESS_FINE_LOCATION
            else Manifest.permission.ACCESS_COARSE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED
    ) {
        return result
    }
    val telephonyManager =
        getContextGlobal().getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            ?: return result

    // allCellInfo may be null when the modem has no cell data, which leaves the result at -1.
    val cellInfoList = telephonyManager.allCellInfo
    if (cellInfoList != null) {
        for (cellInfo in cellInfoList) {
            when (cellInfo) {
                is CellInfoLte -> {
                    result = cellInfo.cellSignalStrength.dbm
                }
                is CellInfoGsm -> {
                    result = cellInfo.cellSignalStrength.dbm
                }
                is CellInfoCdma -> {
                    result = cellInfo.cellSignalStrength.dbm
                }
                is CellInfoWcdma -> {
                    result = cellInfo.cellSignalStrength.dbm
                }
            }
        }
    }
    return result
}

fun getNetWorkType(): NetType {
    // Order matters: no connection gives TYPE_NULL and Wi-Fi returns early, so the telephony
    // lookups below only run for a connected non-Wi-Fi network.
    if (!isNetworkConnected()) return NetType.TYPE_NULL
    if (getNetWorkState() == INetChangeProtocol.NETWORK_WIFI) return NetType.TYPE_WIFI
    var networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN
    try {
        val telephonyManager = getContextGlobal().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // dataNetworkType is read only above API 23, with READ_PHONE_STATE granted and carrier
        // privileges; every other case uses networkType. Any throwable leaves the type unknown.
        networkType = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M &&
            ContextCompat.checkSelfPermission(
                getContextGlobal(),
                Manifest.permission.READ_PHONE_STATE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Carrier privileges are checked only after READ_PHONE_STATE is known to be granted;
            // without them networkType is used.
            if (telephonyManager.hasCarrierPrivileges()) {
                telephonyManager.dataNetworkType
            } else {
                telephonyManager.networkType
            }
        } else {
            telephonyManager.networkType
        }
    } catch (e: Throwable) {
    }
    // For an unknown type, the subtype of the active NetworkInfo is tried instead.
    if (networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
        try {
            val cm = getContextGlobal().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // activeNetworkInfo can be null when nothing is active, in which case networkType
            // stays unknown.
            val activeNetInfo = cm.activeNetworkInfo
            if (activeNetInfo != null) {
                networkType = activeNetInfo.subtype
            }
        } catch (e: Throwable) {
        }
    }
    // Each telephony constant maps to one generation; for example HSPAP gives TYPE_3G, NR gives
    // TYPE_5G, and a value still unknown after both lookups lands in else and gives TYPE_UNKNOWN.
    when (networkType) {
        TelephonyManager.NETWORK_TYPE_EVDO_A,
        TelephonyManager.NETWORK_TYPE_UMTS,
        TelephonyManager.NETWORK_TYPE_EVDO_0,
        TelephonyManager.NETWORK_TYPE_EVDO_B,
        TelephonyManager.NETWORK_TYPE_HSDPA,
        TelephonyManager.NETWORK_TYPE_HSUPA,
        TelephonyManager.NETWORK_TYPE_HSPA,
        TelephonyManager.NETWORK_TYPE_EHRPD,
        TelephonyManager.NETWORK_TYPE_HSPAP -> {
            return NetType.TYPE_3G
        }

        // The bare value 19 is matched here along with LTE and IWLAN, so it is reported as
        // TYPE_4G.
        TelephonyManager.NETWORK_TYPE_LTE,
        TelephonyManager.NETWORK_TYPE_IWLAN,
        19 -> {
            return NetType.TYPE_4G
        }

        TelephonyManager.NETWORK_TYPE_NR -> {
            return NetType.TYPE_5G
        }

        TelephonyManager.NETWORK_TYPE_GPRS,
        TelephonyManager.NETWORK_TYPE_EDGE,
        TelephonyManager.NETWORK_TYPE_CDMA,
        TelephonyManager.NETWORK_TYPE_1xRTT,
        TelephonyManager.NETWORK_TYPE_IDEN -> {
            return NetType.TYPE_2G
        }

        else -> {
            return NetType.TYPE_UNKNOWN
        }
    }
}
