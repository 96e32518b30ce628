/*
 * Declares a one-method listener that receives three groups of permission strings.
 */
package com.melberen.common.utils

interface IPermissionListener {
    fun onPermission(success:Array<String>,denied:Array<String>,never:Array<String>)
}
