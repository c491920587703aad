package com.welvelix.android.core.di

import android.content.Context
import com.welvelix.android.core.settings.GamePrefs
import com.welvelix.android.core.settings.Gow3Settings

// Hand-rolled container holding the app-wide dependencies.
class AppContainer(context: Context) {
    /**
     * Keeps the application context so a passed-in Activity is not retained by the container.
     */
    private val appContext = context.applicationContext

    val gamePrefs: GamePrefs by lazy { GamePrefs(appContext) }

    // Stateless object, exposed through the container.
    val settings: Gow3Settings
        get() = Gow3Settings
}
