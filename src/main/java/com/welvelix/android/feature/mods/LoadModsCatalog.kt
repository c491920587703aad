/*
 * Loads the patch catalog from the configured game and update directories plus bundled assets, and
 * pairs it with the current settings map read from the config file; any exception becomes a failed
 * Result.
 */
package com.welvelix.android.feature.mods

import android.content.Context
import com.welvelix.android.core.settings.GamePrefs
import com.welvelix.android.core.settings.Gow3Settings
import com.welvelix.android.data.Gow3Data
import com.welvelix.android.data.PatchCatalog
import java.io.File

internal fun loadModsCatalog(
    context: Context,
    prefs: GamePrefs,
): Result<Pair<PatchCatalog, Map<String, String>>> = runCatching {
    (loadMods(prefs, context) to Gow3Settings.read(Gow3Data.config(context)))
}

/**
 * A blank update path counts as no update directory, and a null game directory is passed on as
 * null.
 */
internal fun loadMods(prefs: GamePrefs, context: Context): PatchCatalog =
    PatchCatalog.load(
        game = prefs.gameDir()?.let(::File),
        update = prefs.updateDir()?.ifBlank { null }?.let(::File),
        open = context.assets::open,
    )
