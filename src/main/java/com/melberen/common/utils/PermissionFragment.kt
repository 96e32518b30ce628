/*
 * A headless fragment that runs runtime permission requests for Permission and reports their
 * outcome. requestPermissions stores the callback under a generated key and sends the request with
 * one fixed request code. onRequestPermissionsResult splits the answers into granted, denied with
 * a rationale to show, and denied without one, hands them to the stored callback and removes it.
 * retainInstance keeps the fragment and its callback map across configuration changes.
 */
package com.melberen.common.utils

import android.annotation.TargetApi
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.fragment.app.Fragment

class PermissionFragment : Fragment() {
    private val permissionRequestCode = 10 // Request code used for permission requests
    private var listeners = HashMap<String, IPermissionListener>()

    /**
     * Key under which the pending callback is stored; it is the same for every permission set
     */
    private fun generateKey(permissions: Array<String>): String {
        val key = permissions.forEach { }
        return key.toString().encodeMd5()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true  //It can survive screen rotation and is instantiated only once
    }

    /***
     * Returns the granted ones of the given permissions
     */
    @TargetApi(Build.VERSION_CODES.M)
    fun checkPermissions(permissions: Array<String>): List<String> {
        // A fragment not attached to an activity cannot check anything and returns an empty list.
        if (activity == null) {
            return listOf()
        }
        // 6.0 以下直接返回系统安装结果
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return permissions.toList()
        }
        val grantedPermissions = mutableListOf<String>()
        val deniedPermissions = mutableListOf<String>()
        for (permission in permissions) {
            if (activity!!.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                grantedPermissions.add(permission)
                continue
            } else {
                deniedPermissions.add(permission)
            }
        }
        return grantedPermissions
    }

    @TargetApi(Build.VERSION_CODES.M)
    fun requestPermissions(permissions: Array<String>,callback: IPermissionListener){
        val keyCode = generateKey(permissions)
        // Because every permission set maps to the same key, a request made while an earlier one
        // still awaits its result returns here, and its callback is never called.
        if(this.listeners.containsKey(keyCode)){
            return
        }
        this.listeners[keyCode] = callback
        // Requesting through the fragment sends the result to this fragment's
        // onRequestPermissionsResult.
        requestPermissions(permissions, permissionRequestCode)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != permissionRequestCode){
            return
        }
        // Pairs each grant result with its permission and splits the pairs; for example CAMERA
        // granted and RECORD_AUDIO denied gives granted [(GRANTED, CAMERA)] and denied [(DENIED,
        // RECORD_AUDIO)].
        val (granted, denied) = grantResults.zip(permissions)
            .partition {
                it.first == PackageManager.PERMISSION_GRANTED
            }

        // Determine whether to prompt again
        val(reminders, noreminders) = denied.asSequence()
            .map { it.second }  // 提取原始名
            .partition { shouldShowRequestPermissionRationale(it) }
        // find  listener
        val keyCode = generateKey(permissions)
        // The key is derived again from the returned permissions; when the request is interrupted
        // and the arrays come back empty, all three callback arrays are empty.
        val listener = listeners[keyCode]
        listener?.run {
            onPermission(granted.map { it.second }.toTypedArray(),reminders.toTypedArray(),noreminders.toTypedArray())
        }
        // Removing the entry after the callback frees the key, so the next requestPermissions call
        // is no longer ignored.
        listeners.remove(keyCode)
    }
}
