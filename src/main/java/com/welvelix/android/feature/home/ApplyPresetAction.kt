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
    override fun invoke(preset: MobilePreset) {
        // The identity is read and the ini written through the state holders when invoked, so
        // applyPreset works on the current state. The preset goes last.
        applyPreset(context, identity.value, saveFailedMsg, { iniValues.value = it }, preset)
    }
}
