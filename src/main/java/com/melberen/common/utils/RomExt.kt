/*
 * Detects the device maker by comparing fixed names, ignoring case, with Build.MANUFACTURER and
 * Build.BRAND. It also reads system properties through a reflected static call.
 */
package com.melberen.common.utils

import android.annotation.SuppressLint
import android.os.Build

/**
 * Checking both fields means a device whose maker and brand strings differ is still found under
 * either name.
 */
private fun isBrand(vararg names: String) =
    names.any { Build.MANUFACTURER.equals(it, true) || Build.BRAND.equals(it, true) }

fun isXiaomi() = isBrand("Xiaomi", "Redmi")

fun isHuawei() = isBrand("HUAWEI", "HONOR")

fun isOppo() = isBrand("OPPO", "realme", "OnePlus")

fun isViVo() = isBrand("vivo")

fun isSamsung() = isBrand("samsung")

/**
 * 读取系统属性, 失败时为空字符串
 */
@SuppressLint("PrivateApi")
fun sysProperty(key: String): String =
    "android.os.SystemProperties".reflectPublicStaticMethod("get", arrayOf(String::class.java), arrayOf(key)) as? String ?: ""
