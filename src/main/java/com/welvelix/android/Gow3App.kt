package com.welvelix.android

import android.app.Application
import com.welvelix.android.core.di.AppContainer

class Gow3App : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Assigned before any activity's onCreate runs; reading it earlier throws.
        container = AppContainer(this)
    }
}
