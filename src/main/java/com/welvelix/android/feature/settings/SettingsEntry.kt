package com.welvelix.android.feature.settings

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
