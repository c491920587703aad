package com.welvelix.android.data.model

import androidx.annotation.StringRes

/**
 * A mobile profile offered on Home: [resolution] is its segment text and the
 * render_resolution it selects; [labelRes] is the caption shown when it matches.
 */
data class MobilePreset(
    val resolution: String,
    @StringRes val labelRes: Int,
) {
    /** The launch settings this preset writes (keys and option values of LaunchParams). */
    val settings: Map<String, String>
        get() = mapOf("render_resolution" to resolution)
}
