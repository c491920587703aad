package com.welvelix.android.feature.mods

import android.content.Context
import com.welvelix.android.core.settings.GamePrefs
import com.welvelix.android.core.settings.Gow3Settings
import com.welvelix.android.data.Gow3Data
import com.welvelix.android.data.PatchCatalog

/**
 * Exceptions from either load become a failed Result, and the catalog and config are read
 * together.
 */
private fun loadModsCatalog(
    context: Context,
    prefs: GamePrefs,
): Result<Pair<PatchCatalog, Map<String, String>>> = runCatching {
    (loadMods(prefs, context) to Gow3Settings.read(Gow3Data.config(context)))
}
