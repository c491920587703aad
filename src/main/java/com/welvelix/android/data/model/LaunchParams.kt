package com.welvelix.android.data.model

import com.welvelix.android.R
import com.welvelix.android.data.PatchCatalog

/**
 * The launcher parameters we surface as dropdowns.
 *
 * The option PRESETS live here (fixed labels + values); the CURRENT selection is read live from the ini.
 */
object LaunchParams {
    /**
     * forCategory and forCatalog keep this param order and each option order. Every defaultValue
     * here is one of its own options.
     */
    val all: List<LaunchParam> = listOf(
        LaunchParam(
            key = "render_resolution", labelRes = R.string.param_resolution,
            category = LaunchCategory.GRAPHICS,
            options = listOf(
                LaunchOption("native", R.string.param_option_native),
                LaunchOption("480p", R.string.param_option_480p),
                LaunchOption("540p", R.string.param_option_540p),
                LaunchOption("720p", R.string.param_option_720p),
                LaunchOption("900p", R.string.param_option_900p),
                LaunchOption("1080p", R.string.param_option_1080p),
                LaunchOption("1440p", R.string.param_option_1440p),
                LaunchOption("1800p", R.string.param_option_1800p),
                LaunchOption("4K", R.string.param_option_4k),
            ),
            defaultValue = "720p",
            descriptionRes = R.string.param_desc_render_patch,
        ),
        LaunchParam(
            key = "anisotropy", labelRes = R.string.param_anisotropy,
            category = LaunchCategory.GRAPHICS,
            options = listOf(
                LaunchOption("0", R.string.param_option_game_default),
                LaunchOption("2", R.string.param_option_2x),
                LaunchOption("4", R.string.param_option_4x),
                LaunchOption("8", R.string.param_option_8x),
                LaunchOption("16", R.string.param_option_16x),
            ),
            defaultValue = "0",
            descriptionRes = R.string.param_desc_anisotropy,
        ),
        LaunchParam(
            key = "sharpen", labelRes = R.string.param_sharpen,
            category = LaunchCategory.GRAPHICS,
            options = listOf(
                LaunchOption("0", R.string.param_option_off),
                LaunchOption("1", R.string.param_option_on),
            ),
            defaultValue = "0",
            descriptionRes = R.string.param_desc_sharpen,
        ),
        LaunchParam(
            key = "sharpness", labelRes = R.string.param_sharpness,
            category = LaunchCategory.GRAPHICS,
            options = listOf(
                LaunchOption("0.00", R.string.param_option_sharpness_000),
                LaunchOption("0.25", R.string.param_option_sharpness_025),
                LaunchOption("0.50", R.string.param_option_sharpness_050),
                LaunchOption("0.75", R.string.param_option_sharpness_075),
                LaunchOption("1.00", R.string.param_option_sharpness_100),
                LaunchOption("1.50", R.string.param_option_sharpness_150),
                LaunchOption("2.00", R.string.param_option_sharpness_200),
            ),
            defaultValue = "0.50",
            descriptionRes = R.string.param_desc_sharpness,
        ),
        LaunchParam(
            key = "display_stretch", labelRes = R.string.param_display_stretch,
            category = LaunchCategory.GRAPHICS,
            options = listOf(
                LaunchOption("0", R.string.param_option_display_fit),
                LaunchOption("1", R.string.param_option_display_stretch),
                LaunchOption("2", R.string.param_option_display_crop),
            ),
            defaultValue = "0",
            descriptionRes = R.string.param_desc_display_stretch,
        ),
        LaunchParam(
            key = "vibration", labelRes = R.string.param_vibration,
            category = LaunchCategory.CONTROLS,
            options = listOf(
                LaunchOption("0", R.string.param_option_off),
                LaunchOption("25", R.string.param_option_25_percent),
                LaunchOption("50", R.string.param_option_50_percent),
                LaunchOption("75", R.string.param_option_75_percent),
                LaunchOption("100", R.string.param_option_100_percent),
            ),
            // Full strength by default.
            defaultValue = "100",
            descriptionRes = R.string.param_desc_vibration,
        ),
        LaunchParam(
            key = "fps_limit", labelRes = R.string.param_fps_limit,
            category = LaunchCategory.PERFORMANCE,
            options = listOf(
                LaunchOption("30", R.string.param_option_30),
                LaunchOption("60", R.string.param_option_60),
                LaunchOption("120", R.string.param_option_120),
                LaunchOption("240", R.string.param_option_240),
                LaunchOption("0", R.string.param_option_unlimited),
            ),
            defaultValue = "60",
        ),
        // Engine-level framerate. Options stop at 240.
        LaunchParam(
            key = "engine_fps", labelRes = R.string.param_engine_fps,
            category = LaunchCategory.PERFORMANCE,
            options = listOf(
                LaunchOption("60", R.string.param_option_engine_60),
                LaunchOption("120", R.string.param_option_120),
                LaunchOption("240", R.string.param_option_240),
            ),
            defaultValue = "60",
            descriptionRes = R.string.param_desc_engine_fps,
        ),
        LaunchParam(
            key = "vsync", labelRes = R.string.param_vsync,
            category = LaunchCategory.PERFORMANCE,
            options = listOf(
                LaunchOption("0", R.string.param_option_off),
                LaunchOption("1", R.string.param_option_on),
            ),
            // A missing key reads as "on".
            defaultValue = "1",
            descriptionRes = R.string.param_desc_vsync,
        ),
        LaunchParam(
            key = "frames_queued", labelRes = R.string.param_frames_queued,
            category = LaunchCategory.PERFORMANCE,
            options = listOf(
                LaunchOption("1", R.string.param_option_frames_1),
                LaunchOption("2", R.string.param_option_frames_2),
                LaunchOption("0", R.string.param_option_unlimited),
            ),
            defaultValue = "1",
            descriptionRes = R.string.param_desc_frames_queued,
        ),
    )

    /**
     * Returns every entry in declaration order, including a category that no param in all uses.
     */
    fun categories(): List<LaunchCategory> = LaunchCategory.entries

    /**
     * Keeps the order of all, so params show up per category in the order they are listed above.
     */
    fun forCategory(category: LaunchCategory): List<LaunchParam> = all.filter { it.category == category }

    /**
     * Filters the catalog-dependent option lists against the loaded catalog. `render_resolution`
     * and `engine_fps` keep only the options that a patch in the catalog provides (plus their
     * always-allowed option), and are disabled when no catalog is loaded.
     * Every other param keeps its full option list.
     */
    fun forCatalog(catalog: PatchCatalog?): List<LaunchParam> = all.map { p ->
        when (p.key) {
            "render_resolution" -> {
                // Always show "native" plus every resolution that actually has a patch in
                // the catalog.
                val visible = p.options.filter { opt ->
                    opt.value == "native" ||
                        catalog?.patches?.any { it.resolution == opt.value } == true
                }
                // The key and defaultValue are unchanged. If no patch provides "720p", the default
                // is filtered out, so selectedOption returns null for an unset key. With a null
                // catalog only "native" survives, and the param is disabled.
                p.copy(
                    options = visible,
                    enabled = catalog != null,
                )
            }
            "engine_fps" -> {
                // Engine framerates only a PRESENT patch can honor (60 is always allowed).
                val visible = p.options.filter { opt ->
                    opt.value == "60" || catalog?.patches?.any { it.fps == opt.value } == true
                }
                // Patch fps is compared as an exact string, so a patch must carry "120", not
                // "120.0", to unlock that option. With a null catalog only "60" remains.
                p.copy(options = visible, enabled = catalog != null)
            }
            else -> p
        }
    }

    /** Whether [key] is one of the patch-backed settings. */
    fun isPatchSetting(key: String): Boolean = key == "render_resolution" || key == "engine_fps"

    /** The current value of [param] in [ini], falling back to the param default. */
    fun valueOf(ini: Map<String, String>, param: LaunchParam): String = ini[param.key]?.trim().orEmpty().ifEmpty { param.defaultValue }

    /** The option matching the current ini value, or null if the value isn't in the list. */
    fun selectedOption(ini: Map<String, String>, param: LaunchParam): LaunchOption? {
        // The value is trimmed first, so " 120 " reads as "120". A missing, empty or
        // whitespace-only value falls back to defaultValue.
        val v = valueOf(ini, param)
        // The match is an exact string match, so an ini value of "0.5" does not select the "0.50"
        // option and yields null.
        return param.options.firstOrNull { it.value == v }
    }

    /** The engine framerate assumed when the values don't name one. */
    const val DEFAULT_ENGINE_FPS = 60

    /**
     * The fps_limit option list to render against the CURRENT engine framerate (from [values],
     * keys = [LaunchParam.key]):
     *
     *  - No option LARGER than the engine framerate is offered.
     *  - Unlimited (0) stays available — it is always a legal choice.
     *
     * Unlimited always survives, so this never hands the UI an empty dropdown.
     */
    fun effectiveOptions(param: LaunchParam, values: Map<String, String>): List<LaunchOption> {
        // Every param other than fps_limit gets its options back unfiltered, whatever the engine
        // value is.
        if (param.key != "fps_limit") return param.options

        // The engine value is read from values, not the ini. A missing or non-numeric engine_fps
        // counts as 60, which leaves 30, 60 and Unlimited.
        val engine = values["engine_fps"]?.toIntOrNull() ?: DEFAULT_ENGINE_FPS

        // With engine_fps "120", the list keeps 30, 60, 120 and 0 and drops 240. A non-numeric
        // option value counts as 0 and passes whenever the engine value is at least 0. The
        // explicit "0" check matters only when the engine value is negative; it keeps Unlimited so
        // the list is never empty.
        return param.options.filter { opt ->
            val v = opt.value.toIntOrNull() ?: 0

            // Unlimited always legal.
            opt.value == "0" || v <= engine
        }
    }
}
