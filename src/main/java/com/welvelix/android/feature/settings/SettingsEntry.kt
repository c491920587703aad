package com.welvelix.android.feature.settings

import com.welvelix.android.data.model.LaunchCategory
import com.welvelix.android.data.model.LaunchParam

/**
 * One item in a settings category list: either a launch parameter, or an
 * app-level card that is not a launch parameter (e.g. Storage, Language,
 * Driver manager).
 */
sealed interface SettingsEntry {
    /**
     * The prefixes keep ids distinct when a param key equals a card slot id, e.g. "param:storage"
     * vs "card:storage".
     */
    data class Param(val param: LaunchParam) : SettingsEntry {
        override val id: String get() = "param:" + param.key
    }

    data class Card(val slotId: String) : SettingsEntry {
        override val id: String get() = "card:" + slotId
    }

    val id: String
}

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
