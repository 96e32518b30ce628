/*
 * Test host application whose onCreate registers a keystore provider before calling install.
 * Library code that uses the Android Keystore then finds the provider already present.
 */
package com.melberen.common.example

import android.app.Application
import com.melberen.common.install
import keystore.AndroidKeyStoreProvider

/**
 * The example app: a host application starts the library from its onCreate.
 */
class ExampleApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // The platform registers the Android Keystore provider before any app code runs.
        AndroidKeyStoreProvider.install()
        install(this)
    }
}
