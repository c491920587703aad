/*
 * Describes one launcher dropdown setting: its ini key, label, category, preset options and
 * fallback value.
 */
package com.welvelix.android.data.model

data class LaunchParam(
    val key: String,
    val labelRes: Int,
    val category: LaunchCategory,
    val options: List<LaunchOption>,
    val defaultValue: String,
    val descriptionRes: Int? = null,
    val enabled: Boolean = true,
)
