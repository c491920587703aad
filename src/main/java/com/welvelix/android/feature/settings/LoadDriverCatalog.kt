/*
 * Loads the driver source catalog from bundled assets, returning null instead of throwing when
 * loading fails.
 */
package com.welvelix.android.feature.settings

import android.content.Context
import com.welvelix.android.data.driver.DriverSourceCatalog

internal fun loadDriverCatalog(context: Context): DriverSourceCatalog? =
    runCatching { DriverSourceCatalog.load(context.assets::open) }.getOrNull()
