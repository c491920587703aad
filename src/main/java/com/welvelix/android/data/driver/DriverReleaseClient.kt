/*
 * Fetches a JSON release list over HTTP, retrying once through a proxied URL when the direct try
 * is not Ok. fetch opens one connection per call and maps every outcome to a DriverReleaseResult.
 * Non-2xx replies go through isRateLimited, and 2xx bodies go through parseReleases, which keeps
 * only releases that have zip assets, found via readAssets.
 */
package com.welvelix.android.data.driver

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import org.json.JSONArray

/**
 * GitHub REST client for a release feed. Retries through the proxy prefix when
 * the direct request fails, and maps responses to a typed [DriverReleaseResult]
 * (rate limit distinguished from network so the UI can show a useful message).
 * Only releases with at least one `.zip` asset are kept.
 */
object DriverReleaseClient {

    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 15_000
    private const val MAX_RELEASES = 10

    /**
     * RateLimited and Http results also trigger the retry. The second result is returned whatever
     * it is, so a proxied failure replaces the direct one.
     */
    fun listReleases(apiUrl: String, proxyPrefix: String): DriverReleaseResult {
        val first = fetch(apiUrl)
        if (first is DriverReleaseResult.Ok) return first
        // An empty prefix means there is no proxy to retry through.
        if (proxyPrefix.isEmpty()) return first
        return fetch(DriverProxy.apply(apiUrl, proxyPrefix))
    }

    private fun fetch(url: String): DriverReleaseResult {
        val connection = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                setRequestProperty("Accept", "application/vnd.github+json")
                setRequestProperty(
                    "User-Agent",
                    "gow3-android-launcher"
                )
                setRequestProperty("Accept-Encoding", "identity")
            }
        } catch (_: Exception) {
            return DriverReleaseResult.Network
        }

        return try {
            val status = connection.responseCode
            // Error replies carry their body on errorStream, which may be null; orEmpty below then
            // yields an empty body.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                if (isRateLimited(status, body, connection)) DriverReleaseResult.RateLimited
                else DriverReleaseResult.Http(status)
            } else {
                // A 2xx body that is not a JSON array still yields Ok with an empty list, since
                // parseReleases swallows the parse error.
                DriverReleaseResult.Ok(parseReleases(body))
            }
        } catch (_: SocketTimeoutException) {
            DriverReleaseResult.Network
        } catch (_: Exception) {
            DriverReleaseResult.Network
        } finally {
            connection.disconnect()
        }
    }

    internal fun isRateLimited(status: Int, body: String, connection: HttpURLConnection): Boolean {
        // Example: a 403 with x-ratelimit-remaining 0 gives true. A 403 with 59 remaining and no
        // "rate limit" text gives false, so fetch returns Http(403).
        if (status != 403 && status != 429) return false
        val remaining = connection.getHeaderField("x-ratelimit-remaining")
        return remaining == "0" || body.contains("rate limit", ignoreCase = true)
    }

    internal fun parseReleases(json: String): List<DriverRelease> {
        val array = try {
            JSONArray(json)
        } catch (_: Exception) {
            return emptyList()
        }
        val releases = buildList {
            for (index in 0 until array.length()) {
                val obj = array.optJSONObject(index) ?: continue
                val tag = obj.optString("tag_name").takeIf(String::isNotBlank) ?: continue
                val publishedAt = obj.optString("published_at").orEmpty()
                val assets = readAssets(obj.optJSONArray("assets"))
                add(DriverRelease(tag = tag, publishedAt = publishedAt, assets = assets))
            }
        }
        // Filtering comes before take, so up to 10 releases that each have a zip are returned.
        // Dates are compared as text, which follows time order for same-format timestamps; an
        // absent date is empty and sorts last.
        return releases
            .filter { it.assets.isNotEmpty() }
            .sortedByDescending { it.publishedAt }
            .take(MAX_RELEASES)
    }

    private fun readAssets(array: JSONArray?): List<DriverAsset> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val obj = array.optJSONObject(index) ?: continue
                val name = obj.optString("name").orEmpty()
                // The check ignores case, so NAME.ZIP counts. Assets without a download URL are
                // dropped too, and a missing size becomes 0.
                if (!name.endsWith(".zip", ignoreCase = true)) continue
                val url = obj.optString("browser_download_url").takeIf(String::isNotBlank) ?: continue
                add(DriverAsset(name = name, downloadUrl = url, sizeBytes = obj.optLong("size", 0L)))
            }
        }
    }
}
