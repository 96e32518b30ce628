/*
 * Provides one-shot device locations with geocoded, region-coded addresses, all through shared
 * companion state. The companion init parses a bundled XML region table into mCities on an io
 * thread, and only then publishes the emitter that LocationMonitor feeds fixes into.
 * getLocationOnce queues callbacks in locationOnce and posts message 0 to the main-thread handler,
 * which registers the monitor with the GPS or network provider. Each fix is geocoded, matched
 * against mCities, cached in lastLocationInfo and handed to the queued callbacks, after which a
 * delayed message 1 unregisters the monitor. getLocation reads last-known coordinates
 * synchronously, and getLocationAddress returns the cache while triggering a refresh when it is
 * missing or stale.
 */
package com.melberen.common.utils

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Xml
import androidx.core.app.ActivityCompat
import com.melberen.common.getContextGlobal
import com.melberen.common.listener.Callback
import com.melberen.common.model.AddressModel
import com.melberen.common.model.GpsInfo
import com.melberen.common.model.LocationInfo
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.schedulers.Schedulers
import org.xmlpull.v1.XmlPullParser
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.CopyOnWriteArraySet

class LocationExt {
    /**
     * Receives fixes on the main looper from whichever provider the handler registered, and
     * forwards them into the Rx pipeline.
     */
    class LocationMonitor : LocationListener {
        override fun onLocationChanged(location: Location) {
            // Marks updates as live so a later message 0 does not register again; until the first
            // fix arrives this stays false.
            serviceRunning = true
            // The emitter stays null until the region table is parsed, so fixes arriving before
            // then are dropped.
            emitter?.onNext(location)
        }

        @Deprecated("Deprecated in Java", ReplaceWith("Unit"))
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        }

        override fun onProviderEnabled(provider: String) {
        }

        override fun onProviderDisabled(provider: String) {
        }
    }

    @SuppressLint("CheckResult")
    companion object {
        /**
         * Tag names in location.xml, whose attributes are read by position: province (name, code),
         * city (name, area code, city code), district (name, code).
         */
        private const val PARSE_PROVINCE = "province"
        private const val PARSE_CITY = "city"
        private const val PARSE_AREA = "district"
        /**
         * Minimum time in ms between provider updates, and also the minimum gap between stopping
         * updates and starting them again.
         */
        private const val LOCATION_INTERVAL = 2000L
        /**
         * How long in ms updates keep running after a fix, and the age beyond which
         * getLocationAddress asks for a refresh.
         */
        private const val LOCATION_DELAY = 5000L

        /**
         * Most recent geocoded fix; written by the subscriber on an io thread and read by
         * getLocationAddress.
         */
        internal var lastLocationInfo: LocationInfo? = null
        /**
         * Set only after parsing finishes; LocationMonitor pushes fixes through it.
         */
        private var emitter: ObservableEmitter<Location>? = null
        /**
         * Resolved lazily by getLocationOnce, and stays null if the system service is unavailable.
         */
        private var locationManager: LocationManager? = null
        private val locationMonitor = LocationMonitor()
        /**
         * Pending one-shot callbacks; the copy-on-write set lets the subscriber remove entries
         * while iterating and ignores duplicate adds.
         */
        internal val locationOnce = CopyOnWriteArraySet<Callback<LocationInfo?>>()
        @SuppressLint("ConstantLocale") internal val geoCoder = Geocoder(
            getContextGlobal(),
            Locale.getDefault()
        )
        /**
         * Maps a city name to a map keyed by district name, and each city also appears in its own
         * map under its own name.
         */
        internal val mCities = HashMap<String, HashMap<String, AddressModel>>()
        /**
         * Time of the last unregister; message 0 waits until LOCATION_INTERVAL has passed since
         * then.
         */
        private var removeTime: Long = 0
        private var serviceRunning = false

        // what 0: start location updates (or report failure), any other: stop the updates
        @SuppressLint("MissingPermission")
        internal val handler: Handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(message: Message) {
                when (message.what) {
                    // Throttles restarts: if updates stopped at t=10000 and message 0 arrives at
                    // t=11000, the gap of 1000 is under 2000, so it retries at t=13000, when the
                    // gap is 3000 and it proceeds.
                    0 -> if (System.currentTimeMillis() - removeTime < LOCATION_INTERVAL) {
                        sendEmptyMessageDelayed(0, LOCATION_INTERVAL)
                    } else {
                        // Cancels pending stop messages, of which a running session posts one per
                        // fix, so an active session keeps going for this new request.
                        removeMessages(1)
                        // Without a manager no fix can arrive, so every queued callback gets null
                        // and the session state is reset.
                        if (locationManager == null) {
                            for (callback in locationOnce) {
                                callback.call(null)
                            }
                            locationOnce.clear()
                            locationManager?.removeUpdates(locationMonitor)
                            removeTime = System.currentTimeMillis()
                            serviceRunning = false
                        } else if (locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            // Skips registering once a fix has arrived; until then, each message 0
                            // issues the request again.
                            if (!serviceRunning) {
                                try {
                                    // Updates arrive on the main looper no more often than every
                                    // LOCATION_INTERVAL ms, with no minimum distance.
                                    locationManager?.requestLocationUpdates(
                                        LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, 0.0f,
                                        locationMonitor, Looper.getMainLooper()
                                    )
                                } catch (e: Throwable) {
                                }
                            }
                        } else if (locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            if (!serviceRunning) {
                                try {
                                    locationManager?.requestLocationUpdates(
                                        LocationManager.NETWORK_PROVIDER,
                                        LOCATION_INTERVAL,
                                        0.0f,
                                        locationMonitor,
                                        Looper.getMainLooper()
                                    )
                                } catch (e: Throwable) {
                                }
                            }
                        } else {
                            // Both providers are disabled, so all queued callbacks fail with null
                            // and the state resets as for a missing manager.
                            for (callback in locationOnce) {
                                callback.call(null)
                            }
                            locationOnce.clear()
                            locationManager?.removeUpdates(locationMonitor)
                            removeTime = System.currentTimeMillis()
                            serviceRunning = false
                        }
                    }
                    else -> {
                        // Stop path, reached through the delayed message 1 that the subscriber
                        // posts after each fix.
                        locationManager?.removeUpdates(locationMonitor)
                        removeTime = System.currentTimeMillis()
                        serviceRunning = false
                    }
                }
            }
        }

        init {
            // The create block runs on an io thread, so companion initialisation returns before
            // the XML table is loaded.
            Observable.create<Location> { emitter ->
                try {
                    val inputStream = getContextGlobal().assets.open("location.xml")
                    val parser: XmlPullParser = Xml.newPullParser()
                    parser.setInput(inputStream, Charsets.UTF_8.name())
                    var eventType = parser.eventType
                    var addressModel: AddressModel? = null
                    var provinceName = ""
                    var provinceCode = ""
                    var cityName = ""
                    var areas = HashMap<String, AddressModel>()
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        when (eventType) {
                            // Attributes are read by index, so the XML attribute order must match
                            // these positions.
                            XmlPullParser.START_TAG -> when (parser.name) {
                                PARSE_PROVINCE -> {
                                    provinceName = parser.getAttributeValue(0)
                                    provinceCode = parser.getAttributeValue(1)
                                }
                                PARSE_CITY -> {
                                    cityName = parser.getAttributeValue(0)
                                    val areaCode = parser.getAttributeValue(1)
                                    val cityCode = parser.getAttributeValue(2)
                                    // The city is stored as its own area, with areaName equal to
                                    // cityName, so looking up the city name inside its own map
                                    // yields a city-level model.
                                    addressModel =
                                        AddressModel(provinceName, provinceCode, cityName, cityCode, cityName, areaCode)
                                    areas[cityName] = addressModel
                                }
                                // A district copies the current city's model and replaces only the
                                // area fields; a district appearing before any city is ignored.
                                PARSE_AREA -> addressModel?.let {
                                    val areaName = parser.getAttributeValue(0)
                                    val areaCode = parser.getAttributeValue(1)
                                    areas[areaName] = it.copy(
                                        areaName = areaName,
                                        areaCode = areaCode
                                    )
                                }
                            }
                            // Closing a city commits its district map and starts a fresh one, so
                            // every city gets a separate map.
                            XmlPullParser.END_TAG -> if (parser.name == PARSE_CITY) {
                                mCities[cityName] = areas
                                areas = HashMap()
                            }
                            XmlPullParser.START_DOCUMENT -> mCities.clear()
                        }
                        eventType = parser.next()
                    }
                } catch (e: Throwable) {
                    // On a parse failure mCities may be partial or empty, but the emitter is still
                    // published, so fixes then carry geocoder names only.
                    logStackTrace("default", e)
                }
                // Publishing the emitter last is what holds back location delivery until the table
                // is loaded.
                Companion.emitter = emitter
            }
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe {
                    val gps = GpsInfo(it.longitude, it.latitude, it.altitude, it.speed, it.bearing)
                    val address = try {
                        // Asks for at most one address; any exception becomes null and is treated
                        // like an empty result.
                        geoCoder.getFromLocation(gps.latitude, gps.longitude, 1)
                    } catch (_: Exception) {
                        null
                    }
                    // Without an address the fix is still cached and delivered, with an empty
                    // AddressModel and empty address and country strings; a null first entry makes
                    // lastLocationInfo null.
                    lastLocationInfo = if (address.isNullOrEmpty())
                        LocationInfo(AddressModel(), gps, "", "", System.currentTimeMillis())
                    else address[0]?.run {
                        var provinceName = ""
                        var provinceCode = ""
                        var adminArea = ""
                        var adminCode = ""
                        var areaName = ""
                        var areaCode = ""
                        // Region codes come only from mCities, and only when the geocoder locality
                        // equals a city name exactly.
                        locality?.takeIf { it.isNotEmpty() }?.let {
                            if (!mCities[it].isNullOrEmpty()) mCities[it]?.run {
                                subLocality?.takeIf { it.isNotEmpty() }?.let { subLocality ->
                                    if (get(subLocality) == null) {
                                        // With no exact district key, the first key containing
                                        // subLocality is taken; HashMap iteration order decides
                                        // which one wins when several keys match.
                                        for ((key, value) in this) {
                                            if (key.contains(subLocality)) {
                                                provinceName = value.provinceName
                                                provinceCode = value.provinceCode
                                                adminArea = value.cityName
                                                adminCode = value.cityCode
                                                areaName = value.areaName
                                                areaCode = value.areaCode
                                                break
                                            }
                                        }
                                    } else get(subLocality)?.run {
                                        provinceName = this.provinceName
                                        provinceCode = this.provinceCode
                                        adminArea = this.cityName
                                        adminCode = this.cityCode
                                        areaName = this.areaName
                                        areaCode = this.areaCode
                                    }
                                }
                                // If no district gave both codes, this falls back to the city's
                                // own entry, which supplies city-level codes and the city name as
                                // the area name.
                                if (adminCode.isEmpty() || areaCode.isEmpty()) this[it]?.run {
                                    provinceName = this.provinceName
                                    provinceCode = this.provinceCode
                                    adminArea = this.cityName
                                    adminCode = this.cityCode
                                    areaName = this.areaName
                                    areaCode = this.areaCode
                                }
                            }
                        }
                        // Names that are still empty are filled from the geocoder fields, while
                        // their codes stay empty.
                        if (provinceName.isEmpty()) provinceName = this.adminArea ?: ""
                        if (adminArea.isEmpty()) adminArea = locality ?: ""
                        if (areaName.isEmpty()) areaName = subLocality ?: ""
                        LocationInfo(
                            AddressModel(
                                provinceName,
                                provinceCode,
                                adminArea,
                                adminCode,
                                areaName,
                                areaCode
                            ),
                            gps,
                            getAddressLine(0) ?: "",
                            countryName ?: "",
                            System.currentTimeMillis()
                        )
                    }
                    // Callbacks run on the io thread, not the main thread.
                    // Each callback is removed as it is called, so one added meanwhile waits for
                    // the next fix instead of being cleared uncalled.
                    locationOnce.forEach { callback ->
                        locationOnce.remove(callback)
                        callback.call(lastLocationInfo)
                    }
                    // Schedules the stop 5000 ms after this fix; each fix adds another message 1,
                    // and the first one to fire unregisters the monitor.
                    handler.sendEmptyMessageDelayed(1, LOCATION_DELAY)
                }
        }

        /**
         * Returns last-known coordinates synchronously without starting updates or geocoding. It
         * looks up its own LocationManager rather than the shared field, and returns null when
         * permission, the service or a cached fix is missing.
         */
        fun getLocation(): GpsInfo? {
            val locationManager =
                getContextGlobal().getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                    ?: return null
            var gps: GpsInfo? = null

            if (ActivityCompat.checkSelfPermission(
                    getContextGlobal(),
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(
                    getContextGlobal(),
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {

                // The GPS last-known fix wins, and the network provider is consulted only if GPS
                // is disabled or has none.
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.run {
                        gps = GpsInfo(longitude, latitude, altitude, speed, bearing)
                    }
                }

                if (gps == null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)?.run {
                        gps = GpsInfo(longitude, latitude, altitude, speed, bearing)
                    }
                }
            }

            return gps
        }

        /**
         * Requests one geocoded fix, and a null callback only triggers the refresh. It delivers
         * null at once if neither location permission is granted, no LocationManager exists, or
         * both providers are disabled.
         */
        fun getLocationOnce(callback: Callback<LocationInfo?>?) {
            if (ActivityCompat.checkSelfPermission(
                    getContextGlobal(),
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(
                    getContextGlobal(),
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                callback?.call(null)
                return
            }
            if (locationManager == null) {
                locationManager =
                    getContextGlobal().getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            }
            if (locationManager == null) {
                callback?.call(null)
                return
            }

            if (locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager!!.isProviderEnabled(
                    LocationManager.NETWORK_PROVIDER
                )
            ) {
                // Set membership keeps a single entry per callback, so a callback registered twice
                // is called once.
                if (null != callback && !locationOnce.contains(callback)) {
                    locationOnce.add(callback)
                }

                // A pending message 0, including a delayed throttle retry, already covers this
                // request.
                if (!handler.hasMessages(0)) {
                    handler.sendEmptyMessage(0)
                }
            } else {
                callback?.call(null)
            }
        }

        /**
         * Returns the cache without waiting. With no cache it starts a refresh and returns null;
         * if the cache is older than 5000 ms, for example updated 6000 ms ago, it starts a refresh
         * but still returns the old value.
         */
        fun getLocationAddress(): LocationInfo? {
            if (lastLocationInfo == null) {
                getLocationOnce(null)
                return null
            } else if (System.currentTimeMillis() - lastLocationInfo!!.updateTime > LOCATION_DELAY) {
                getLocationOnce(null)
            }
            return lastLocationInfo
        }
    }
}
