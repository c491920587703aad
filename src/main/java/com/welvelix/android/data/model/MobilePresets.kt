package com.welvelix.android.data.model

import com.welvelix.android.R
import com.welvelix.android.data.PatchCatalog

object MobilePresets {

    /** All profiles on offer, lightest first. */
    val all: List<MobilePreset> = listOf(
        MobilePreset("480p", R.string.mobile_preset_480p),
        MobilePreset("540p", R.string.mobile_preset_light),
        MobilePreset("720p", R.string.mobile_preset_balanced),
        MobilePreset("900p", R.string.mobile_preset_clear),
        MobilePreset("1080p", R.string.mobile_preset_hd)
    )

    /** The effect patches every preset switches on; a preset is only offered
     *  when the catalog carries all of them. */
    private val patchNames = setOf(
        "Disable SSAO",
        "Disable Motion Blur",
        "Disable Depth of Field",
        "Disable Bloom",
        "Disable Soft Particles",
        "Disable Dynamic Shadows"
    )

    /**
     * Presets the catalog can fulfil, in [all] order.
     * A profile is offered only when every patch in the preset patch set exists
     * in the catalog AND every launch parameter it selects is enabled and
     * carries its exact value among its options. Returns an empty list when
     * there is no catalog.
     */
    fun available(catalog: PatchCatalog?): List<MobilePreset> {
        catalog ?: return emptyList()
        // All-or-nothing: if the catalog lacks even one preset effect patch, no preset is offered
        // at all.
        if (!catalog.patches.map { it.name }.containsAll(patchNames)) return emptyList()

        // Launch params are resolved from the catalog alone, without the ini.
        val params = LaunchParams.forCatalog(catalog)
        val byKey = params.associateBy { it.key }
        return all.filter { preset ->
            preset.settings.all { (key, value) ->
                val p = byKey[key]
                // A key that is absent or disabled, or whose options lack the exact value, drops
                // the whole preset.
                p != null && p.enabled && p.options.any { it.value == value }
            }
        }
    }

    /**
     * The ini updates selecting [preset]: its launch/runtime settings plus the
     * patch set extended with the preset's effect patches. Patches already
     * enabled stay enabled, and "restart_unconfirmed" is set to "0".
     */
    fun updates(preset: MobilePreset, catalog: PatchCatalog, ini: Map<String, String>): Map<String, String> {
        // Throws IllegalArgumentException when the preset is not offered under this catalog.
        require(preset in available(catalog))
        // Preset settings override the ini on shared keys before selection is computed. The union
        // keeps every patch already selected.
        val selected = catalog.selected(ini + preset.settings) + patchNames
        // Filtering the catalog list makes the joined value follow catalog order and drops names
        // the catalog does not carry.
        val ordered = catalog.patches.filter { it.name in selected }
        return preset.settings + mapOf(
            catalog.selectionKey to ordered.joinToString(";") { it.name },
            "restart_unconfirmed" to "0"
        )
    }

    /** The profile the current ini already expresses exactly, or null for any
     *  other combination. */
    fun matching(catalog: PatchCatalog?, ini: Map<String, String>): MobilePreset? {
        catalog ?: return null
        // Null as soon as any preset effect patch is deselected, whatever the settings say.
        if (!catalog.selected(ini).containsAll(patchNames)) return null
        // When several presets fit, the first in [all] order wins.
        return available(catalog).firstOrNull { preset ->
            preset.settings.all { (key, value) -> ini[key] == value }
        }
    }
}
