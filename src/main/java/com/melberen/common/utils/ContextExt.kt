/*
 * Shortcuts for showing short or long toasts from a Context that may be null, and for starting an
 * Activity by its reified type.
 */
package com.melberen.common.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.melberen.common.getContextGlobal

/**
 * A null receiver falls back to getContextGlobal() so the toast still shows.
 */
fun Context?.showToast(content: String) {
    if (this != null) {
        Toast.makeText(this, content, Toast.LENGTH_SHORT).show()
    }else{
        Toast.makeText(getContextGlobal(), content, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Same null fallback as showToast, but with LENGTH_LONG.
 */
fun Context?.showToastLong(content: String) {
    if (this != null) {
        Toast.makeText(this, content, Toast.LENGTH_LONG).show()
    }else{
        Toast.makeText(getContextGlobal(), content, Toast.LENGTH_LONG).show()
    }
}

/**
 * reified T lets T::class.java resolve at each call site; the Intent carries no extras or flags.
 */
inline fun <reified T : Activity> Context.startActivity() {
    val intent = Intent(this, T::class.java)
    startActivity(intent)
}
