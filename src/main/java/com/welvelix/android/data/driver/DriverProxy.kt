package com.welvelix.android.data.driver

import android.content.Context
import com.welvelix.android.core.settings.GamePrefs
import java.net.HttpURLConnection
import java.net.URL

/**
 * GPU 驱动下载代理的「套前缀」辅助：给原始 URL 套一个镜像前缀，格式 `<前缀>/https://github.com/...`。
 */
object DriverProxy {

    /** 预设常用 GitHub 代理镜像。 */
    val BUILT_IN: List<String> = listOf(
        "https://ghfast.top/",
        "https://gh-proxy.com/",
        "https://ghproxy.net/",
        "https://ghproxy.homeboyc.cn/",
        "https://github.akams.cn/",
    )

    /** 中文用户默认走的镜像（gh-proxy）。 */
    const val DEFAULT_MIRROR = "https://gh-proxy.com/"

    /** 显式「无代理」哨兵：区别于「未设置」（null → 走语言默认）。 */
    const val NONE = "__none__"

    /** 有效套用的前缀：[stored] 有值（非空白）即用它（[NONE] → ""），否则按 [languageTag] 给
     *  语言默认 [languageDefault]。 */
    fun effectivePrefix(stored: String?, languageTag: String?): String =
        if (!stored.isNullOrBlank()) (if (stored == NONE) "" else normalize(stored))
        else languageDefault(languageTag)

    /** 语言默认代理：zh-* → [DEFAULT_MIRROR]，其他 → 直连 `""`。 */
    fun languageDefault(languageTag: String?): String =
        if (languageTag?.startsWith("zh", ignoreCase = true) == true) DEFAULT_MIRROR else ""

    /** 规整为以 `/` 结尾。 */
    fun normalize(prefix: String): String = if (prefix.endsWith('/')) prefix else "$prefix/"

    /** 读已存的代理原始配置；null 表示从未设置（→ 走「按系统语言默认」）。 */
    fun stored(context: Context): String? = GamePrefs(context).driverProxyRaw()

    /** 保存用户选择的原始值。 */
    fun save(context: Context, raw: String) {
        GamePrefs(context).setDriverProxyRaw(raw)
    }

    /** 清除保存的配置（回到「按系统语言默认」）。 */
    fun clear(context: Context) {
        GamePrefs(context).clearDriverProxy()
    }

    /**
     * 在给定 [prefix] 下测该代理的下载耗时（毫秒）：对 [testUrl] 走套用代理的 GET，读完即返耗时；
     * 连不上 / 非 2xx / 超时返回 null。必须在后台线程调（阻塞 HTTP）。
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
                // 读完小文件以计耗时；丢弃内容。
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

    /** 测速探测 URL：小而稳定的 GitHub raw 文件。 */
    private const val SPEED_TEST_URL =
        "https://raw.githubusercontent.com/torvalds/linux/master/README"

    /** 把 URL 套到镜像 [prefix] 下（prefix 先规整为以 `/` 结尾）。prefix 为空（直连）→ 原样返回。 */
    fun apply(url: String, prefix: String): String = if (prefix.isEmpty()) url else "${normalize(prefix)}$url"
}
