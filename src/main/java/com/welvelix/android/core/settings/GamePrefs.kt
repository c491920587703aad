/*
 * Persists the app's own settings as typed entries in one private SharedPreferences file: the
 * chosen game and update directories, touch overlay visibility and per-slot layout, a physical
 * gamepad remap, the performance HUD switch and card position, the app language, and driver
 * download state. Each getter reads with a fallback default, and each setter stages one edit and
 * commits it with apply(), so writes are asynchronous and no call order is needed. The gamepad
 * remap is the only structured value: padMappingJson and jsonQuote turn it into a small JSON
 * string, and parsePadMappingJson reads it back.
 */
package com.welvelix.android.core.settings

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's persisted preferences, kept in one SharedPreferences file, [NAME]. The game's own
 * key=value settings file is handled by [Gow3Settings]; this class only holds the app's own information.
 */
class GamePrefs(private val prefs: SharedPreferences) {

    /**
     * Uses the application context so the instance keeps no Activity alive; MODE_PRIVATE limits
     * the file to this app.
     */
    constructor(context: Context) : this(
        context.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE),
    )

    // ---- Game directory ----

    /** The picked game directory (a filesystem path), or null if none was picked. */
    fun gameDir(): String? = prefs.getString(KEY_GAME_DIR, null)

    /**
     * Stores the path exactly as given; nothing checks that it exists.
     */
    fun setGameDir(path: String) {
        prefs.edit().putString(KEY_GAME_DIR, path).apply()
    }

    // ---- Update directory ----

    /** An additional update directory, or null if none was picked. */
    fun updateDir(): String? = prefs.getString(KEY_UPDATE_DIR, null)

    fun setUpdateDir(path: String) {
        prefs.edit().putString(KEY_UPDATE_DIR, path).apply()
    }

    /**
     * After removal, updateDir() returns null again.
     */
    fun clearUpdateDir() { prefs.edit().remove(KEY_UPDATE_DIR).apply() }

    // ---- Touch controls ----

    /** The on-screen overlay sticks/buttons are shown only when true, defaulting to not shown. */
    fun controllerOverlayEnabled(): Boolean = prefs.getBoolean(KEY_CONTROLLER_OVERLAY, false)

    fun setControllerOverlayEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_CONTROLLER_OVERLAY, enabled).apply()
    }

    /**
     * Physical gamepad button remap, persisted as JSON `{"version":1,"map":{...}}`.
     * Empty means no remapping.
     */
    fun padMapping(): Map<String, String> =
        prefs.getString(KEY_PAD_MAPPING, null)?.let { parsePadMappingJson(it) } ?: emptyMap()

    /**
     * An empty mapping serializes to null, so the key is removed and padMapping() falls back to
     * its empty default instead of parsing an empty map object.
     */
    fun setPadMapping(mapping: Map<String, String>) {
        val json = padMappingJson(mapping)
        prefs.edit().apply {
            if (json == null) remove(KEY_PAD_MAPPING) else putString(KEY_PAD_MAPPING, json)
        }.apply()
    }

    /** Clear the physical gamepad remap. */
    fun clearPadMapping() {
        prefs.edit().remove(KEY_PAD_MAPPING).apply()
    }

    /**
     * Builds the stored text by hand in the map's iteration order; for example {A=Cross} becomes
     * {"version":1,"map":{"A":"Cross"}}. Returns null for an empty map so that the caller deletes
     * the key.
     */
    private fun padMappingJson(value: Map<String, String>): String? {
        if (value.isEmpty()) return null
        val body = value.entries.joinToString(",") { (pad, control) ->
            "${jsonQuote(pad)}:${jsonQuote(control)}"
        }
        return """{"version":1,"map":{$body}}"""
    }

    private fun jsonQuote(value: String): String {
        val sb = StringBuilder(value.length + 2)
        sb.append('"')
        for (ch in value) {
            when (ch) {
                '\\', '"' -> sb.append('\\').append(ch)
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                else -> {
                    if (ch.code < 0x20) sb.append("\\u").append("%04x".format(ch.code))
                    else sb.append(ch)
                }
            }
        }
        sb.append('"')
        return sb.toString()
    }

    /**
     * Minimal parser for the stored remap JSON. Only the "map" object is read; other top-level
     * values (numbers or strings) are skipped. Any malformed input yields an empty map.
     */
    private fun parsePadMappingJson(raw: String): Map<String, String> {
        // Shared cursor into raw. The local functions ws and readString advance it, so each later
        // step continues where they stopped.
        var i = 0

        fun ws() {
            while (i < raw.length && raw[i].isWhitespace()) i++
        }

        fun readString(): String? {
            ws()
            if (i >= raw.length || raw[i] != '"') return null
            i++
            val sb = StringBuilder()
            while (i < raw.length) {
                val ch = raw[i]
                if (ch == '"') {
                    i++
                    return sb.toString()
                }
                if (ch == '\\') {
                    if (i + 1 >= raw.length) return null
                    when (val esc = raw[i + 1]) {
                        '"', '\\', '/' -> sb.append(esc)
                        'n' -> sb.append('\n')
                        'r' -> sb.append('\r')
                        't' -> sb.append('\t')
                        'u' -> {
                            if (i + 6 > raw.length) return null
                            val code = raw.substring(i + 2, i + 6).toIntOrNull(16) ?: return null
                            sb.append(code.toChar())
                            i += 4
                        }
                        else -> return null
                    }
                    i += 2
                } else {
                    sb.append(ch)
                    i++
                }
            }
            return null
        }

        // The top level must be an object, so any other input, including blank input, gives an
        // empty map.
        ws()
        if (i >= raw.length || raw[i] != '{') return emptyMap()
        i++
        ws()
        // Holds the most recently parsed map object, so if "map" appears twice the later one wins.
        // It is returned only when the top-level closing brace is reached.
        var result: Map<String, String> = emptyMap()
        while (i < raw.length) {
            if (raw[i] == '}') return result
            val key = readString() ?: return emptyMap()
            ws()
            if (i >= raw.length || raw[i] != ':') return emptyMap()
            i++
            ws()
            // Only the value under "map" is parsed into entries, and a non-object value there
            // rejects the whole input.
            if (key == "map") {
                if (i >= raw.length || raw[i] != '{') return emptyMap()
                i++
                ws()
                val out = LinkedHashMap<String, String>()
                var closed = false
                // Reads entries as string pairs and consumes one comma after each pair if present.
                // A repeated entry key keeps its later value, and any non-string value empties the
                // whole result.
                while (i < raw.length) {
                    if (raw[i] == '}') {
                        i++
                        closed = true
                        break
                    }
                    val entryKey = readString() ?: return emptyMap()
                    ws()
                    if (i >= raw.length || raw[i] != ':') return emptyMap()
                    i++
                    ws()
                    val value = readString() ?: return emptyMap()
                    ws()
                    out[entryKey] = value
                    if (i < raw.length && raw[i] == ',') {
                        i++
                        ws()
                    }
                }
                // If the input ends before the inner closing brace, everything is rejected.
                if (!closed) return emptyMap()
                result = out
            } else if (i < raw.length && (raw[i] == '-' || raw[i].isDigit())) {
                while (i < raw.length && (raw[i].isDigit() || raw[i] in "+-.eE")) i++
            } else {
                // Any other value must be a string, which is read and discarded. true, false,
                // null, arrays or nested objects under other keys make the result empty.
                readString() ?: return emptyMap()
            }
            ws()
            if (i < raw.length && raw[i] == ',') {
                i++
                ws()
            }
        }
        // Reached only when the input ends before the top-level closing brace.
        return emptyMap()
    }

    // ---- Virtual controller layout ----

    /** The stored X of a slot, or [default] if none is stored. */
    fun overlayX(name: String, default: Float): Float = prefs.getFloat("overlay_x_$name", default)
    /**
     * Y has its own key, overlay_y_<name>; setOverlayPosition always writes X and Y together in
     * one edit.
     */
    fun overlayY(name: String, default: Float): Float = prefs.getFloat("overlay_y_$name", default)

    fun setOverlayPosition(name: String, x: Float, y: Float) {
        prefs.edit().putFloat("overlay_x_$name", x).putFloat("overlay_y_$name", y).apply()
    }

    /** The scale of a slot; written clamped to 0.6‥2.0. */
    fun overlaySize(name: String, default: Float = 1f): Float =
        prefs.getFloat("overlay_s_$name", default)

    /**
     * Clamps before storing, so 2.5 is saved as 2.0 and 0.3 as 0.6. Stored values read through
     * overlaySize therefore stay in that range.
     */
    fun setOverlaySize(name: String, scale: Float) {
        prefs.edit().putFloat("overlay_s_$name", scale.coerceIn(0.6f, 2f)).apply()
    }

    /** It clears overlay_*, which are all the slot size and position, and snaps back to the defaults. */
    fun clearOverlayLayout() {
        // Collects every key beginning with overlay_ (X, Y and scale for all slots) from the
        // current contents and removes them in one edit. After that, the getters return their
        // callers' defaults.
        prefs.edit().apply {
            prefs.all.keys.filter { it.startsWith("overlay_") }.forEach { remove(it) }
        }.apply()
    }

    // ---- Performance HUD (master on/off + card position) ----

    /** Whether the in-game performance HUD is enabled; defaults to true. */
    fun perfHudEnabled(): Boolean = prefs.getBoolean(KEY_PERF_HUD_ENABLED, true)

    fun setPerfHudEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_PERF_HUD_ENABLED, enabled).apply()
    }

    /** The stored top-left X of the card, or null if none is stored. */
    fun perfHudX(): Float? = if (prefs.contains(KEY_PERF_HUD_X)) prefs.getFloat(KEY_PERF_HUD_X, 0f) else null
    /**
     * contains is checked first because getFloat needs a fallback. Returning null instead of 0
     * lets the caller tell a card that was never placed from one placed at the origin.
     */
    fun perfHudY(): Float? = if (prefs.contains(KEY_PERF_HUD_Y)) prefs.getFloat(KEY_PERF_HUD_Y, 0f) else null

    fun setPerfHudPosition(x: Float, y: Float) {
        prefs.edit().putFloat(KEY_PERF_HUD_X, x).putFloat(KEY_PERF_HUD_Y, y).apply()
    }

    // ---- App language (default follows the system) ----

    /** LANGUAGE_FOLLOW_SYSTEM / "zh" / "en". */
    fun language(): String =
        prefs.getString(KEY_LANGUAGE, LANGUAGE_FOLLOW_SYSTEM) ?: LANGUAGE_FOLLOW_SYSTEM

    /**
     * Accepts any string; LanguageManager.resolve treats anything other than zh or en like the
     * follow-system value.
     */
    fun setLanguage(value: String) {
        prefs.edit().putString(KEY_LANGUAGE, value).apply()
    }

    // ---- Driver repository proxy ----
    // The download proxy prefix is stored raw.

    fun driverProxyRaw(): String? = prefs.getString(KEY_DRIVER_PROXY_PREFIX, null)

    /**
     * Saved as entered, with no trimming or validation.
     */
    fun setDriverProxyRaw(raw: String) {
        prefs.edit().putString(KEY_DRIVER_PROXY_PREFIX, raw).apply()
    }

    /** Clears the stored proxy prefix. */
    fun clearDriverProxy() {
        prefs.edit().remove(KEY_DRIVER_PROXY_PREFIX).apply()
    }

    /** The set of driver download URLs marked as downloaded. */
    fun downloadedDriverUrls(): Set<String> =
        prefs.getStringSet(KEY_DRIVER_DOWNLOADED_URLS, emptySet()) ?: emptySet()

    /** Mark this URL as downloaded. */
    fun markDriverUrlDownloaded(url: String) {
        // Builds a new set from the stored one plus url instead of changing the set
        // SharedPreferences returned. Adding a URL that is already present leaves the stored
        // contents the same.
        val next = downloadedDriverUrls() + url
        prefs.edit().putStringSet(KEY_DRIVER_DOWNLOADED_URLS, next).apply()
    }

    /** The underlying SharedPreferences. */
    val raw: SharedPreferences
        get() = prefs

    companion object {
        /**
         * The preferences file name, which LanguageManager also reuses as PREF_NAME.
         */
        const val NAME = "gow3"

        const val KEY_GAME_DIR = "game_dir"
        const val KEY_UPDATE_DIR = "update_dir"
        const val KEY_CONTROLLER_OVERLAY = "controller_overlay"
        const val KEY_PAD_MAPPING = "pad_mapping"
        const val KEY_DRIVER_PROXY_PREFIX = "driver_proxy_prefix"
        const val KEY_DRIVER_DOWNLOADED_URLS = "driver_downloaded_urls"
        const val KEY_PERF_HUD_ENABLED = "perf_hud_enabled"
        const val KEY_PERF_HUD_X = "perf_hud_x"
        const val KEY_PERF_HUD_Y = "perf_hud_y"
        const val KEY_LANGUAGE = "language"
        const val OVERLAY_KEY_PREFIX = "overlay_"
        const val LANGUAGE_FOLLOW_SYSTEM = "system"
    }
}
