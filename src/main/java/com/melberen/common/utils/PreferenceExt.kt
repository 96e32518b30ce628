/*
 * Exposes app-wide settings as top-level properties delegated to Preference, each with its own key
 * and default and all stored in the PREFERENCE_SETTING file. clearPref and getPreferences open any
 * named preferences file in private mode through the global context, to wipe it or to hand it out.
 */
package com.melberen.common.utils

import android.content.Context
import android.content.SharedPreferences
import com.melberen.common.getContextGlobal
import com.melberen.common.delegate.Preference

const val PREFERENCE_SETTING = "preference.system"
private const val GLOBAL_HEADER = "global.header"
private const val APP_WINDOW_THEME = "app.window.theme"

private const val APP_ENVIRONMENT = "app.environment" //请求环境
private const val APP_JENKINS_JOB = "app.jenkins" //是否Jenkins自动化打包

var headers by Preference<String>(GLOBAL_HEADER, "", PREFERENCE_SETTING)

var appTheme by Preference<Int>(APP_WINDOW_THEME,0, PREFERENCE_SETTING)

/**
 * Reads as PRODUCT until another value has been stored.
 */
var appEnvironment by Preference<String>(APP_ENVIRONMENT, "PRODUCT", PREFERENCE_SETTING)

var appJenkinsJob by Preference<Boolean>(APP_JENKINS_JOB, false, PREFERENCE_SETTING)

fun clearPref(prefName:String){
    // Removes every key in the named file; apply() updates memory at once and writes to disk in
    // the background without reporting failure.
    getContextGlobal().getSharedPreferences(prefName, Context.MODE_PRIVATE).edit().clear().apply()
}

fun getPreferences(prefName:String):SharedPreferences{
    val preferences = getContextGlobal().getSharedPreferences(prefName, Context.MODE_PRIVATE)
    return preferences
}
