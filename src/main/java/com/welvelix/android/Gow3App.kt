package com.welvelix.android

import android.app.Application
import android.util.Log
import com.welvelix.android.core.di.AppContainer
import com.welvelix.android.data.Gow3Data

class Gow3App : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // The shipped dmc.ini defaults are in place before any tab reads dmc.ini; a failure here
        // is logged, and GameActivity shows its own when it prepares again.
        try {
            Gow3Data.prepare(this)
        } catch (e: Exception) {
            Log.e("Gow3App", "data preparation failed", e)
        }
        // Assigned before any activity's onCreate runs; reading it earlier throws.
        container = AppContainer(this)
    }
}
