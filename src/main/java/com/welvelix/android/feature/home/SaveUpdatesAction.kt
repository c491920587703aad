package com.welvelix.android.feature.home

import android.content.Context
import androidx.compose.runtime.MutableState

/** `(Map) -> Unit` adapter for [saveUpdates] that discards its result. */
private class SaveUpdatesAction(
    private val context: Context,
    private val saveFailedMsg: String,
    private val iniValues: MutableState<Map<String, String>>,
) : (Map<String, String>) -> Unit {
    override fun invoke(updates: Map<String, String>) {
        // The reloaded map is written into the iniValues state holder. The incoming map goes last.
        saveUpdates(context, saveFailedMsg, { iniValues.value = it }, updates)
    }
}
