/*
 * Checks the device and app information getters. Device identifiers stay empty until privacy
 * consent is granted. The identifiers that come from the telephony service are read only when the
 * reported API level is 28 or below, so those checks run inside onApi28. Other tests cover version
 * and signature data, memory, the process and thread checks, carrier names, phone state, running
 * services and installed packages.
 */
package com.melberen.common.utils

import android.Manifest
import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.os.Build
import android.os.Process
import android.provider.Settings
import android.telephony.TelephonyManager
import com.melberen.common.getContextGlobal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class AppInfoTest {

    /**
     * The application from getContextGlobal, used both for shadows and for system services.
     */
    private val app = getContextGlobal() as Application
    private val telephony = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

    /** Runs [block] while the device reports API 28: the ids are read on 28 and below only. */
    private fun <T> onApi28(block: () -> T): T {
        // SDK_INT is a static final field. ReflectionHelpers overwrites it here, and finally sets
        // it back to 35, the level the other tests run at.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            return block()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun deviceIdsNeedPrivacyConsent() {
        // The permission and the identifiers are set first, so an empty result below can only come
        // from missing consent.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(telephony).setImei("861234567890123")
        shadowOf(telephony).setMeid("A1000012345678")
        // the code reads it through Settings.System, which Android redirects to Secure
        Settings.System.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        val getters = listOf(::getImei, ::getImeiAssistant, ::getMeid, ::getMeidAssistant, ::getAndroidID,
            ::getOaId, ::getAddressMac, ::getAppUserAgent, ::getDeviceId)
        // Before consent, every getter returns an empty string, even though the permission is
        // granted.
        onApi28 { assertTrue(getters.all { it() == "" }) }

        appPrivacyGrant()
        // appPrivacyGrant stores consent, and appPrivacyHasGrant reads it back.
        assertTrue(appPrivacyHasGrant())
        onApi28 {
            assertEquals("861234567890123", getImei())
            assertEquals("861234567890123", getImeiAssistant())
            assertEquals("A1000012345678", getMeid())
            // Here the device id is the MD5 of the IMEI.
            assertEquals("861234567890123".encodeMd5(), getDeviceId())
        }
        // The Android ID is also returned outside onApi28, at API 35.
        assertEquals("a1b2c3", getAndroidID())
        getPreferences(PREFERENCE_SETTING).edit().putString("device.oa.id", "oa").commit()
        // The OAID comes from the preference written just above.
        assertEquals("oa", getOaId())
        assertTrue(getAppUserAgent().isNotEmpty())
        // This is called only to show that it runs without throwing; its value is not checked.
        getAddressMac()
    }

    @Test
    fun appAndSystemInformation() {
        assertEquals(1L, getAppVersionCode())
        assertEquals("1.0", getAppVersionName())
        getAppName()
        val signature = Signature("308201")
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        // Putting a signature on the shadow's package info gives the signature getters something
        // to hash.
        info.signatures = arrayOf(signature)
        assertEquals(signature.toByteArray().encodeMd5(), getAppMd5())
        // the signatures of the API 27 branch (Robolectric hands out no SigningInfo)
        onApi28 {
            // Inside onApi28 the level is lowered further to 27, and the finally block still
            // restores 35.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 27)
            assertEquals(signature, getAppSignatures(app.packageName)!!.single())
            assertEquals("523c7c694f9eabcffc2cd73a450d801ee8325300", getAppSignaturesSHA1(app.packageName))
            // A SHA-256 digest in hex is 64 characters.
            assertEquals(64, getAppSignaturesSHA256(app.packageName).length)
            assertEquals(signature.toByteArray().encodeMd5(), getAppSignaturesMD5(app.packageName))
            // An unknown package gives an empty string instead of throwing.
            assertEquals("", getAppSignaturesSHA1("no.such.app"))
        }
        assertEquals("", getAppChannel())
        assertEquals(Build.SUPPORTED_ABIS.joinToString(","), getSystemABI())
        assertTrue(getAppSoInfo().isEmpty())
        assertTrue(getCpuNumCores() > 0)

        val memory = ActivityManager.MemoryInfo().apply { totalMem = 4096; availMem = 1024 }
        val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The shadow's memory info fixes total and available memory at 4096 and 1024.
        shadowOf(activityManager).setMemoryInfo(memory)
        assertEquals(4096L, getMemoryTotalSize())
        assertEquals(1024L, getMemoryAvailSize())

        assertEquals(app.packageName, getCurProcessName())
        // The test runs on the main thread of a process named after the package.
        assertTrue(checkMainProcess() && checkMainThread())
        var offMain = true
        // join waits for the thread to end, so offMain holds its result before the check.
        thread { offMain = checkMainThread() }.join()
        assertFalse(offMain)
    }

    @Test
    fun telephonyInformation() {
        // The carrier name is resolved from the SIM operator code first, then from the network
        // operator code, and then from the network operator name when neither code is known.
        shadowOf(telephony).setSimOperator("46001")
        assertEquals("中国联通", getSimOperatorName())
        shadowOf(telephony).setSimOperator("99999")
        shadowOf(telephony).setNetworkOperator("46003")
        assertEquals("中国电信", getSimOperatorName())
        shadowOf(telephony).setNetworkOperator("99999")
        shadowOf(telephony).setNetworkOperatorName("Other")
        assertEquals("Other", getSimOperatorName())

        // Without permissions the phone number is empty and the software version is "unknown".
        assertEquals("", getPhoneNumber())
        assertEquals("unknown", getDeviceSoftwareVersion())
        // These permissions allow the phone number and software version to be read.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.READ_SMS)
        shadowOf(telephony).setLine1Number("13800000000")
        shadowOf(telephony).setDeviceSoftwareVersion("42")
        assertEquals("13800000000", getPhoneNumber())
        assertEquals("42", getDeviceSoftwareVersion())
        shadowOf(telephony).setSimState(1, TelephonyManager.SIM_STATE_READY)
        // getSimState takes a slot index and returns that slot's state.
        assertEquals(TelephonyManager.SIM_STATE_READY, getSimState(1))
    }

    @Test
    fun servicesPackagesAndMarkets() {
        val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A service in this process, matched by the current uid and pid.
        val running = ActivityManager.RunningServiceInfo().apply {
            service = ComponentName(app, "com.app.SyncService")
            uid = Process.myUid()
            pid = Process.myPid()
            foreground = true
        }
        // The second entry, with pid -5, is left out; only the first service appears in either
        // list.
        val other = ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, "com.app.Other"); pid = -5 }
        shadowOf(activityManager).setServices(listOf(running, other))
        assertTrue(checkServiceExisted("com.app.SyncService"))
        assertFalse(checkServiceExisted("com.app.Missing"))
        assertEquals(listOf("com.app.SyncService"), getRunningServices())
        assertEquals(listOf("com.app.SyncService"), getRunningServices(false))

        val market = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.market"; name = "Main" } }
        // A resolve entry for MAIN with the market category makes com.market count as an installed
        // market.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent("android.intent.action.MAIN").addCategory("android.intent.category.APP_MARKET"), market)
        assertEquals(listOf("com.market"), app.queryInstalledMarketPkg())
        // The app's own package is among the installed packages, and an unknown name is not.
        assertTrue(app.packageName in app.getInstalledPkg())
        assertTrue(app.isAppInstalled(app.packageName))
        assertFalse(app.isAppInstalled("no.such.app"))
    }
}
