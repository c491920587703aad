/*
 * Disposal result for a Compose effect that detaches both a preference-change listener and a
 * lifecycle observer in one step.
 */
package com.welvelix.android.feature.mods

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.welvelix.android.core.settings.GamePrefs

internal class PrefsObserverDisposable(
    private val prefs: GamePrefs,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Unregisters through prefs.raw, so the listener must have been registered on that same
        // SharedPreferences instance to be removed.
        prefs.raw.unregisterOnSharedPreferenceChangeListener(listener)
        lifecycle.removeObserver(observer)
    }
}
