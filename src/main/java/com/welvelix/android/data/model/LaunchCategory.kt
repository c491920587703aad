package com.welvelix.android.data.model

import androidx.annotation.StringRes
import com.welvelix.android.R

/**
 * Top level categories for the launch parameters screen, each with its title.
 */
enum class LaunchCategory(@StringRes val titleRes: Int) {
    /**
     * fromSaved matches these names, so renaming a constant makes previously saved values fall
     * back to GENERAL.
     */
    GENERAL(R.string.param_category_general),
    GRAPHICS(R.string.param_category_graphics),
    PERFORMANCE(R.string.param_category_performance),
    CONTROLS(R.string.param_category_controls),
    AUDIO(R.string.param_category_audio),
    DRIVER(R.string.param_category_driver);

    companion object {
        val DEFAULT = GENERAL

        /**
         * Resolves a persisted category name, falling back to [DEFAULT] for any
         * unknown or null value.
         */
        fun fromSaved(name: String?): LaunchCategory =
            values().firstOrNull { it.name == name } ?: DEFAULT
    }
}
