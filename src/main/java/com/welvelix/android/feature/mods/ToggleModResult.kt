/*
 * Turns one mod on or off in the config file and returns the settings map as re-read afterwards;
 * every failure surfaces as a failed Result.
 */
package com.welvelix.android.feature.mods

import android.content.Context
import com.welvelix.android.core.settings.GamePrefs
import com.welvelix.android.core.settings.Gow3Settings
import com.welvelix.android.data.GamePatch
import com.welvelix.android.data.Gow3Data
import com.welvelix.android.data.PatchCatalog

internal fun toggleModResult(
    catalog: PatchCatalog,
    context: Context,
    patch: GamePatch,
    enabled: Boolean,
    prefs: GamePrefs,
): Result<Map<String, String>> = runCatching {
    // Reloads the catalog and checks that its selectionKey still matches, so a toggle computed
    // against a catalog that no longer matches fails instead of writing.
    check(loadMods(prefs, context).selectionKey == catalog.selectionKey)
    val config = Gow3Data.config(context)
    // A false return from update fails the check and so fails the Result.
    check(Gow3Settings.update(config, catalog.toggle(Gow3Settings.read(config), patch, enabled)))
    Gow3Settings.read(config)
}
