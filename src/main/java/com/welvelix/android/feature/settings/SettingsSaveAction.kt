/*
 * Builds a callback that takes a key and a value and forwards them to saveSettings.
 */
package com.welvelix.android.feature.settings

import android.content.Context

import androidx.compose.runtime.MutableState

import com.welvelix.android.data.PatchCatalog

/**
 * The catalog, context, message and state are captured once and reused by every call.
 */
internal fun settingsSaveAction(
    catalog: PatchCatalog?,
    context: Context,
    saveFailedMsg: String,
    iniValues: MutableState<Map<String, String>>
): (String, String) -> Unit = { key, value ->
    saveSettings(catalog, context, saveFailedMsg, iniValues, key, value)
}
