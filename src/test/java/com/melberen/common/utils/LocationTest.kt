/*
 * Drives LocationExt through Robolectric's location-manager and geocoder shadows. It covers
 * permission and provider checks, last-known fixes, one-shot requests answered from GPS fixes,
 * mapping geocoded names to region codes from a table, and stopping updates afterwards. The steps
 * share LocationExt's static state, namely its geocoder, cached lastLocationInfo and handler, so
 * later assertions depend on what earlier lookups cached. Simulated fixes reach the listeners only
 * when the main looper is idled past the update interval.
 */
package com.melberen.common.utils

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.melberen.common.getContextGlobal
import com.melberen.common.listener.Callback
import com.melberen.common.model.AddressModel
import com.melberen.common.model.LocationInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LocationTest {

    private val app = getContextGlobal() as Application
    private val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Each fix carries the current wall-clock and elapsed-realtime stamps; only the latitude
     * changes between calls, so the assertions can tell which fix was used.
     */
    private fun fix(provider: String, latitude: Double) = Location(provider).apply {
        this.latitude = latitude
        longitude = 116.3
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /**
     * The single address line joins the province, city and district names.
     */
    private fun address(province: String, city: String, district: String) = Address(Locale.CHINA).apply {
        adminArea = province
        locality = city
        subLocality = district
        countryName = "中国"
        setAddressLine(0, "$province$city$district")
    }

    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Asks twice and feeds GPS fixes until the callback answers (fixes before the table loads are dropped). */
    private fun locateOnce(found: Address): LocationInfo? {
        // The geocoder shadow answers every reverse lookup with this one address.
        shadowOf(LocationExt.geoCoder).setFromLocation(listOf(found))
        val answers = LinkedBlockingQueue<LocationInfo>()
        val callback = Callback<LocationInfo?> { answers.add(it) }
        LocationExt.getLocationOnce(callback)
        // Asking twice must still produce a single answer; the emptiness check after the loop
        // fails if a second answer arrives.
        LocationExt.getLocationOnce(callback)
        idle()
        var answer: LocationInfo? = null
        // Up to 100 fixes are fed, and the 50 ms poll also gives the geocoding work time to
        // finish.
        for (i in 0 until 100) {
            shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 39.9))
            idle(2000) // the update interval: fixes closer together are not delivered
            answer = answers.poll(50, TimeUnit.MILLISECONDS) ?: continue
            break
        }
        // The pause lets any duplicate answer arrive before the queue is checked.
        Thread.sleep(100)
        assertTrue(answers.isEmpty())
        return answer
    }

    @Test
    fun locationNeedsPermissionAndAnEnabledProvider() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Without either location permission, getLocation returns null and getLocationOnce answers
        // null at once, which replaces the sentinel value.
        assertNull(LocationExt.getLocation())
        var answer: Any? = "none"
        LocationExt.getLocationOnce { answer = it }
        assertNull(answer)

        // Coarse permission alone is enough to read the network provider's last fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 30.0))
        assertEquals(30.0, LocationExt.getLocation()!!.latitude, 0.0)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 31.0))
        // With both providers enabled, the GPS fix (31.0) is preferred over the network one
        // (30.0).
        assertEquals(31.0, LocationExt.getLocation()!!.latitude, 0.0)

        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        // With no provider enabled, the request again ends in an immediate null answer.
        answer = "none"
        LocationExt.getLocationOnce { answer = it }
        assertNull(answer)
    }

    @Test
    fun locationOnceResolvesTheAddressFromTheTable() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Nothing has been located yet, so there is no cached address to return.
        assertNull(LocationExt.getLocationAddress())

        val exact = locateOnce(address("北京市", "北京市", "海淀区"))!!
        // Names found in the table get their codes, and the result is cached, so
        // getLocationAddress returns this same instance.
        assertEquals(AddressModel("北京市", "110000", "北京市", "110100", "海淀区", "110108"), exact.addressModel)
        assertEquals(39.9, exact.gpsInfo.latitude, 0.0)
        assertEquals("中国", exact.countryName)
        assertSame(exact, LocationExt.getLocationAddress())

        // a request made inside a callback is answered by the next fix
        val chained = LinkedBlockingQueue<LocationInfo>()
        // The outer callback is answered by the next fix (the Shanghai lookup) and registers the
        // inner one there, so chained fills only from the Hangzhou lookup that follows.
        LocationExt.getLocationOnce { LocationExt.getLocationOnce { chained.add(it) } }
        // A partial district name resolves to the table's full entry and its code.
        assertEquals(AddressModel("上海市", "310000", "上海市", "310100", "浦东新区", "310115"),
            locateOnce(address("上海市", "上海市", "浦东"))!!.addressModel)
        // A district missing from the table is answered with the city's name and the district code
        // shown here.
        assertEquals(AddressModel("浙江省", "330000", "杭州市", "330100", "杭州市", "0571"),
            locateOnce(address("浙江省", "杭州市", "不存在区"))!!.addressModel)
        assertEquals("杭州市", chained.poll(1, TimeUnit.SECONDS)?.addressModel?.cityName)
        // A province the table lacks keeps the geocoded names, with empty codes.
        assertEquals(AddressModel("四川省", "", "成都市", "", "武侯区", ""),
            locateOnce(address("四川省", "成都市", "武侯区"))!!.addressModel)

        // updates stop 5 s after the last fix
        assertTrue(shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isNotEmpty())
        // Idling 5 s with no new fix removes the GPS update request.
        idle(5000)
        assertTrue(shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())

        // an old result is still returned while a refresh starts
        LocationExt.lastLocationInfo = exact.copy(updateTime = 0)
        // An updateTime of 0 makes the cached copy as old as possible; the refresh appears as
        // message 0 queued on LocationExt's handler.
        assertEquals(0L, LocationExt.getLocationAddress()!!.updateTime)
        assertTrue(LocationExt.handler.hasMessages(0))
    }
}
