package com.melberen.common.example

import android.app.Application
import com.melberen.common.install

/**
 * The example app: a host application starts the library from its onCreate.
 */
class ExampleApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        install(this)
    }
}
