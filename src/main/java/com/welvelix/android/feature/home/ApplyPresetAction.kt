package com.welvelix.android.feature.home

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welvelix.android.data.model.GameIdentityState
import com.welvelix.android.data.model.MobilePreset

/** `(MobilePreset) -> Unit` lambda forwarding the chosen preset to [applyPreset]. */
private class ApplyPresetAction(
    private val context: Context,
    private val identity: MutableState<GameIdentityState>,
    private val saveFailedMsg: String,
    private val iniValues: MutableState<Map<String, String>>,
) : (MobilePreset) -> Unit {
    override fun invoke(p1: MobilePreset) {
        // The state holders themselves are passed, not snapshots of their values, so applyPreset
        // works on the current state. The preset goes last.
        applyPreset(context, identity, saveFailedMsg, iniValues, p1)
    }
}
