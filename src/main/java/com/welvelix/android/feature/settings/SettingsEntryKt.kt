@file:JvmName("SettingsEntryKt")

package com.welvelix.android.feature.settings

import com.welvelix.android.data.model.LaunchCategory
import com.welvelix.android.data.model.LaunchParam

/** App-level cards surfaced per category (non-launch-parameter settings). */
private val categoryCards = mapOf(
    LaunchCategory.GENERAL to listOf("storage", "language"),
    LaunchCategory.CONTROLS to listOf("pad_mapping"),
    LaunchCategory.DRIVER to listOf("driver_manager"),
)

/** Merge the app-level cards a category defines with the params that belong to it. */
fun settingsEntries(category: LaunchCategory, params: List<LaunchParam>): List<SettingsEntry> {
    // A category with no cards contributes none, leaving only its params.
    val cards = (categoryCards[category] ?: emptyList()).map { SettingsEntry.Card(it) }
    // Cards always come before params; params keep their input order, and those of other
    // categories are dropped.
    return cards + params.filter { it.category == category }.map { SettingsEntry.Param(it) }
}
