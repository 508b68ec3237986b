package com.cytenix.skip

import android.app.Application
import android.content.res.Configuration

/**
 * Both overrides only call the superclass, so no app-wide setup happens here.
 */
class App : Application() {
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate() {
        super.onCreate()
    }
}
