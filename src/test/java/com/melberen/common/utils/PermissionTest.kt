/*
 * Checks the permission helper against Robolectric's shadow activity and package manager. However
 * often the helper is built for an activity, it adds one fragment to it. It reports which
 * permissions are already granted, and it sorts a request's results into three groups: granted,
 * denied with a rationale, and denied without one. A second request made while one is pending is
 * expected to be dropped without its listener ever running.
 */
package com.melberen.common.utils

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.RECORD_AUDIO
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionTest {

    @Test
    fun requestSplitsGrantedRationaleAndDenied() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val permission = Permission(activity)
        Permission(activity)
        assertEquals(1, activity.supportFragmentManager.fragments.count { it is PermissionFragment })

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA)
        assertEquals(listOf(CAMERA), permission.checkPermissions(arrayOf(CAMERA, RECORD_AUDIO)))

        val results = mutableListOf<String>()
        val asked = arrayOf(CAMERA, RECORD_AUDIO, READ_CONTACTS)
        permission.requestPermissions(asked, object : IPermissionListener {
            override fun onPermission(success: Array<String>, denied: Array<String>, never: Array<String>) {
                results += listOf(success.toList(), denied.toList(), never.toList()).map { it.joinToString() }
            }
        })
        permission.requestPermissions(arrayOf(CAMERA), object : IPermissionListener {
            override fun onPermission(success: Array<String>, denied: Array<String>, never: Array<String>) {
                results.add("dropped")
            }
        })
        // This is still the first array, so the second request never reached the system.
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(asked, request.requestedPermissions)
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true)
        // CAMERA is granted, RECORD_AUDIO is denied but shows a rationale, and READ_CONTACTS is
        // denied without one. Each group therefore holds exactly one permission, in that order.
        activity.onRequestPermissionsResult(request.requestCode, asked,
            intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_DENIED))
        assertEquals(listOf(CAMERA, RECORD_AUDIO, READ_CONTACTS), results)
    }
}
