/*
 * Wraps a headless PermissionFragment attached to the given FragmentActivity under a fixed tag.
 * The constructor finds that fragment or adds a new one, and both public methods delegate to it,
 * so every Permission for the same activity shares one fragment and its pending callbacks.
 */
package com.melberen.common.utils

import android.annotation.TargetApi
import android.os.Build
import androidx.fragment.app.FragmentActivity

class Permission(activity: FragmentActivity) {

    private var mPermissionFragment: PermissionFragment? = null

    init {
        mPermissionFragment = getPermissionsFragment(activity)
    }

    private fun getPermissionsFragment(activity: FragmentActivity): PermissionFragment {
        // Reusing the fragment found by tag keeps one fragment per activity instead of adding a
        // new one each time.
        var fragment = activity.supportFragmentManager.findFragmentByTag(TAG)
        if (fragment == null) {
            fragment = PermissionFragment()
            val fragmentManager = activity.supportFragmentManager
            fragmentManager.run {
                beginTransaction().add(fragment, TAG).commitAllowingStateLoss()
                // Running the pending transaction at once attaches the fragment before the
                // constructor returns, so checkPermissions and requestPermissions can use it
                // immediately.
                executePendingTransactions()
            }
        }
        // A different fragment already stored under the same tag would make this cast throw.
        return fragment as PermissionFragment
    }

    @TargetApi(Build.VERSION_CODES.M)
    fun checkPermissions(permissions: Array<String>): List<String> {
        return mPermissionFragment!!.checkPermissions(permissions)
    }

    /**
     * Requests the permissions and hands the granted, denied-with-rationale and denied ones to the callback
     */
    @TargetApi(Build.VERSION_CODES.M)
    fun requestPermissions(permissions: Array<String>, callback: IPermissionListener) {
        mPermissionFragment!!.requestPermissions(permissions, callback)
    }

    companion object {
        private const val TAG = "PERMISSION_FRAGMENT"
    }
}
