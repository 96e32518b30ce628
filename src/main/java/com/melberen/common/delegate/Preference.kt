/*
 * Backs a delegated property with a SharedPreferences entry, choosing the getter or setter from
 * the runtime type of the value. The key is the given name, or the property's own name when that
 * is empty. The default value's type picks the getter, while the assigned value's type picks the
 * setter.
 */
package com.melberen.common.delegate

import android.content.Context
import com.melberen.common.getContextGlobal
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class Preference<T>(
    private val name: String,
    private val defaultValue: T,
    private val prefName: String = "default"
) : ReadWriteProperty<Any?, T> {

    /**
     * The preferences file is opened in private mode on the first read or write, not at
     * construction.
     */
    private val preference by lazy {
        getContextGlobal().getSharedPreferences(prefName, Context.MODE_PRIVATE)
    }

    private fun findProperName(property: KProperty<*>): String = name.ifEmpty { property.name }

    @Suppress("UNCHECKED_CAST")
    private fun findPreference(key: String): T {
        // An unsupported default type, such as Double, throws on every read.
        val v = when (defaultValue) {
            is String -> preference.getString(key, defaultValue) ?: ""
            is Int -> preference.getInt(key, defaultValue)
            is Boolean -> preference.getBoolean(key, defaultValue)
            is Long -> preference.getLong(key, defaultValue)
            is Float -> preference.getFloat(key, defaultValue)
            is Set<*> -> preference.getStringSet(key, defaultValue as Set<String>) ?: emptySet<String>()
            else -> throw IllegalArgumentException("unsupported type")
        }
        // The cast is unchecked, so a mismatched T fails only where the returned value is used.
        return v as T
    }

    @Suppress("UNCHECKED_CAST")
    private fun putPreference(key: String, value: T) {
        // Each branch yields the editor, so a single apply() saves asynchronously; an unsupported
        // value throws before anything is written.
        with(preference.edit()) {
            when (value) {
                is String -> putString(key, value)
                is Int -> putInt(key, value)
                is Boolean -> putBoolean(key, value)
                is Long -> putLong(key, value)
                is Float -> putFloat(key, value)
                is MutableSet<*> -> putStringSet(key, value as MutableSet<String>)
                else -> throw IllegalArgumentException("unsupported type")
            }.apply()
        }
    }

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return findPreference(findProperName(property))
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        putPreference(findProperName(property), value)
    }
}
