package com.welvelix.android.core.settings

import java.io.File
import kotlin.jvm.JvmStatic

/**
 * Frame-generation settings and per-launch state helpers, stored through
 * [Gow3Settings]. Java-facing via @JvmStatic.
 */
object FrameGenSettings {
    /** Values: 0 off, 1 on. */
    const val KEY_ENABLED = "framegen_enabled"

    /** Frame multiplier (2..4). */
    const val KEY_MULTIPLIER = "framegen_multiplier"

    /** Flow scale (0.25..1.0). */
    const val KEY_FLOW_SCALE = "framegen_flow_scale"

    /** vsync=0|1. */
    const val KEY_VSYNC = "vsync"

    /** Stats file read by [readStats]. */
    const val STATS_FILE_NAME = "framegen.stats"

    /**
     * Frame-gen state file written by [writeState]:
     * multiplier/flow/performance/fp16. Only multiplier and flow come from the
     * config; performance and fp16 are always 1.
     */
    const val STATE_FILE_NAME = "framegen.state"

    /** Legacy key names, used as a fallback on read. */
    const val LEGACY_ENABLED = "lsfg_enabled"
    const val LEGACY_MULTIPLIER = "lsfg_multiplier"
    const val LEGACY_FLOW_SCALE = "lsfg_flow_scale"

    /** Defaults used when no valid value is stored. */
    const val DEFAULT_MULTIPLIER = 2
    const val DEFAULT_FLOW_SCALE = 0.8f

    @JvmStatic
    fun clampMultiplier(v: Int) = v.coerceIn(2, 4)

    @JvmStatic
    fun clampFlowScale(v: Float) = v.coerceIn(0.25f, 1f)

    /**
     * Effective config. Reads the prefixed key, falling back to the legacy
     * one (legacy multiplier/flow only when within range).
     */
    @JvmStatic
    fun read(file: File): Config {
        val m = Gow3Settings.read(file)
        // The prefixed key overrides the legacy one only when it is exactly "0" or "1"; any other
        // value keeps the legacy result.
        var enabled = m[LEGACY_ENABLED] == "1"
        when (m[KEY_ENABLED]) {
            "1" -> enabled = true
            "0" -> enabled = false
        }
        // The prefixed value skips the range check and is clamped below, so "9" becomes 4. A
        // legacy "9" is ignored and falls back to 2.
        val multiplier =
            m[KEY_MULTIPLIER]?.toIntOrNull()
                ?: m[LEGACY_MULTIPLIER]
                    ?.toIntOrNull()
                    ?.takeIf { it in 2..4 }
                ?: DEFAULT_MULTIPLIER
        // Same rule as the multiplier: a prefixed "0.1" clamps to 0.25, while an out-of-range
        // legacy value yields 0.8.
        val flow =
            m[KEY_FLOW_SCALE]?.toFloatOrNull()
                ?: m[LEGACY_FLOW_SCALE]
                    ?.toFloatOrNull()
                    ?.takeIf { it in 0.25f..1f }
                ?: DEFAULT_FLOW_SCALE
        return Config(enabled, clampMultiplier(multiplier), clampFlowScale(flow))
    }

    /**
     * Persist the prefixed keys. Legacy keys are left on disk; the written
     * keys take precedence on read.
     */
    @JvmStatic
    fun save(
        file: File,
        c: Config,
    ): Boolean =
        Gow3Settings.update(
            file,
            mapOf(
                KEY_ENABLED to if (c.enabled) "1" else "0",
                KEY_MULTIPLIER to clampMultiplier(c.multiplier).toString(),
                KEY_FLOW_SCALE to clampFlowScale(c.flowScale).toString(),
            ),
        )

    /**
     * Write the frame-gen state file (tmp + rename). performance=1 and fp16=1
     * are always written; a disabled config writes multiplier=0. Returns false
     * on any failure.
     */
    @JvmStatic
    fun writeState(
        file: File,
        c: Config,
    ): Boolean {
        // The temp file sits beside the target so the rename swaps it in place.
        val tmp = File(file.parentFile, file.name + ".tmp")
        return try {
            val sb = StringBuilder()
            sb
                .append("multiplier=")
                .append(if (c.enabled) clampMultiplier(c.multiplier) else 0)
                .append('\n')
            sb.append("flow=").append(clampFlowScale(c.flowScale)).append('\n')
            sb.append("performance=1").append('\n')
            sb.append("fp16=1").append('\n')
            tmp.writeText(sb.toString())
            // renameTo signals failure by returning false, not by throwing, so the temp file is
            // removed here too.
            val ok = tmp.renameTo(file)
            if (!ok) tmp.delete()
            ok
        } catch (_: Exception) {
            tmp.delete()
            false
        }
    }

    /**
     * Turn vsync on when frame gen is enabled. Returns true only if it actually
     * wrote the file.
     */
    @JvmStatic
    fun ensureVsyncForFrameGen(file: File): Boolean {
        val m = Gow3Settings.read(file)
        // Only the prefixed key counts here, so a config enabled solely through the legacy key
        // leaves vsync unchanged.
        if (m[KEY_ENABLED] != "1") return false // frame gen not enabled
        if (m[KEY_VSYNC] == "1") return false // already on, nothing to do
        return Gow3Settings.update(file, mapOf(KEY_VSYNC to "1"))
    }

    /** Frame-gen stats read by [readStats]. */
    data class Stats(
        @JvmField val sourceFps: Float,
        @JvmField val presentedFps: Float,
        @JvmField val multiplier: Int,
    )

    /** Effective frame-gen config (KEY_ENABLED / KEY_MULTIPLIER / KEY_FLOW_SCALE). */
    data class Config(
        @JvmField val enabled: Boolean,
        @JvmField val multiplier: Int,
        @JvmField val flowScale: Float,
    )

    /**
     * Read the stats file; null when unreadable, incomplete, or invalid.
     */
    @JvmStatic
    fun readStats(file: File): Stats? {
        val m = try {
            Gow3Settings.read(file)
        } catch (_: Exception) {
            return null
        }
        /**
         * Values below 2, including the 0 a disabled state would hold, make the stats invalid.
         */
        val mult = m["multiplier"]?.toIntOrNull()?.takeIf { it >= 2 } ?: return null
        val src = m["source_fps"]?.toFloatOrNull() ?: return null
        val pres = m["presented_fps"]?.toFloatOrNull() ?: return null
        /**
         * Zero or negative rates are treated as incomplete stats.
         */
        if (src <= 0f || pres <= 0f) return null
        return Stats(src, pres, mult)
    }
}
