package com.welvelix.android.data.driver

import android.content.Context
import com.welvelix.android.core.settings.GamePrefs
import java.net.HttpURLConnection
import java.net.URL

/**
 * Prefix helper for the GPU driver download proxy: wraps the original URL in a mirror prefix, in
 * the form `<prefix>/https://github.com/...`.
 */
object DriverProxy {

    /** Preset list of commonly used GitHub proxy mirrors. */
    val BUILT_IN: List<String> = listOf(
        "https://ghfast.top/",
        "https://gh-proxy.com/",
        "https://ghproxy.net/",
        "https://ghproxy.homeboyc.cn/",
        "https://github.akams.cn/",
    )

    /** The mirror Chinese-language users go through by default (gh-proxy). */
    const val DEFAULT_MIRROR = "https://gh-proxy.com/"

    /** Explicit "no proxy" sentinel: distinct from "not set" (null → use the language default). */
    const val NONE = "__none__"

    /** The prefix actually applied: a non-blank [stored] value is used ([NONE] → ""); otherwise
     *  the language default [languageDefault] for [languageTag]. */
    fun effectivePrefix(stored: String?, languageTag: String?): String =
        if (!stored.isNullOrBlank()) (if (stored == NONE) "" else normalize(stored))
        else languageDefault(languageTag)

    /** Language default proxy: zh-* → [DEFAULT_MIRROR], others → direct `""`. */
    fun languageDefault(languageTag: String?): String =
        if (languageTag?.startsWith("zh", ignoreCase = true) == true) DEFAULT_MIRROR else ""

    /** Normalizes to end with `/`. */
    fun normalize(prefix: String): String = if (prefix.endsWith('/')) prefix else "$prefix/"

    /** Reads the stored raw proxy setting; null means never set (→ "default by system language"). */
    fun stored(context: Context): String? = GamePrefs(context).driverProxyRaw()

    /** Saves the raw value the user chose. */
    fun save(context: Context, raw: String) {
        GamePrefs(context).setDriverProxyRaw(raw)
    }

    /** Clears the saved setting (back to "default by system language"). */
    fun clear(context: Context) {
        GamePrefs(context).clearDriverProxy()
    }

    /**
     * Measures the download time (ms) through the given [prefix]: a GET of [testUrl] through the
     * proxy, returning the elapsed time once the body is read; null when it cannot connect, gets a
     * non-2xx answer or times out. Must be called on a background thread (blocking HTTP).
     */
    fun speedTest(prefix: String, testUrl: String = SPEED_TEST_URL): Long? {
        // An empty prefix tests the direct URL.
        val target = apply(testUrl, prefix)
        val conn = try {
            (URL(target).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 8000
                // Each timeout applies on its own, so a slow response can take longer than 8 s in
                // total.
                readTimeout = 8000
                setRequestProperty("User-Agent", "gow3-android-launcher")
            }
        } catch (_: Exception) {
            return null
        }
        // openConnection does not connect. Reading responseCode does, so the measured time
        // includes connect, response headers and the full body.
        val start = System.currentTimeMillis()
        return try {
            val code = conn.responseCode
            if (code in 200..299) {
                // Read the small file to the end to time it; the content is discarded.
                conn.inputStream.use { ins -> val b = ByteArray(8192); while (ins.read(b) != -1) Unit }
                System.currentTimeMillis() - start
            } else null
        } catch (_: Exception) {
            null
        } finally {
            // Disconnect runs on success, non-2xx and failure alike.
            conn.disconnect()
        }
    }

    /** Speed test probe URL: a small, stable GitHub raw file. */
    private const val SPEED_TEST_URL =
        "https://raw.githubusercontent.com/torvalds/linux/master/README"

    /**
     * Wraps the URL in the mirror [prefix] (normalized first to end with `/`). An empty prefix
     * (direct) returns the URL unchanged.
     */
    fun apply(url: String, prefix: String): String = if (prefix.isEmpty()) url else "${normalize(prefix)}$url"
}
