/*
 * Fetches the latest release record from the GitHub Releases API, parses its JSON into a
 * GitHubRelease and compares its tag with the installed version. check maps network, timeout, HTTP
 * and parse failures to Failed results with a string resource, then passes a parsed release to
 * compare. compare can also be called directly with a tag and no release. Only constants are
 * shared.
 */
package com.welvelix.android.data

import com.welvelix.android.R
import com.welvelix.android.data.model.ProjectRepo
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import org.json.JSONObject

/**
 * Checks GitHub Releases for Android APK releases newer than the installed [AndroidReleaseVersion].
 * Blocking HTTP must run off the main thread.
 */
object UpdateChecker {
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 15_000

    fun check(currentVersion: String): UpdateCheckResult {
        // Building the URL and connection object sends nothing yet; the request goes out when
        // responseCode is read below.
        val conn = try {
            val url = URL(ProjectRepo.LATEST_RELEASE_API)
            (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                setRequestProperty("Accept", "application/vnd.github+json")
                setRequestProperty("User-Agent", "gow3-android-launcher")
            }
        } catch (_: Exception) {
            return UpdateCheckResult.Failed(R.string.update_check_failed_network)
        }
        val body = try {
            val status = conn.responseCode
            // On a non-2xx status the error stream is read instead, so failureFor can search it
            // for rate-limit text; a null stream gives an empty body.
            val body = (if (status in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                return UpdateCheckResult.Failed(failureFor(status, body, conn))
            }
            body
        } catch (_: SocketTimeoutException) {
            return UpdateCheckResult.Failed(R.string.update_check_failed_timeout)
        } catch (_: Exception) {
            return UpdateCheckResult.Failed(R.string.update_check_failed_network)
        } finally {
            // Runs on every exit from this block, including the early returns.
            conn.disconnect()
        }
        // Invalid JSON throws and a blank tag returns null; both end as a response failure.
        val release = try {
            readRelease(JSONObject(body))
        } catch (_: Exception) {
            null
        }
        return if (release == null) {
            UpdateCheckResult.Failed(R.string.update_check_failed_response)
        } else {
            compare(currentVersion, release.tag, release)
        }
    }

    fun compare(
        currentVersion: String?,
        latestTag: String?,
        release: GitHubRelease?,
    ): UpdateCheckResult {
        // The installed version is parsed first, so when both fail the reason reported is
        // INSTALLED_VERSION.
        val current = AndroidReleaseVersion.parse(currentVersion)
            ?: return UpdateCheckResult.NotComparable(
                currentVersion = currentVersion,
                latestTag = latestTag,
                reason = NotComparableReason.INSTALLED_VERSION,
            )
        val latest = AndroidReleaseVersion.parse(latestTag)
            ?: return UpdateCheckResult.NotComparable(
                currentVersion = currentVersion,
                latestTag = latestTag,
                reason = NotComparableReason.LATEST_TAG,
            )
        // An equal or older latest version counts as up to date, and both results report the
        // latest version's toString form.
        return if (latest > current) {
            UpdateCheckResult.Newer(
                version = latest.toString(),
                release = release ?: GitHubRelease(tag = latestTag.orEmpty(), pageUrl = "", apkUrl = null),
            )
        } else {
            UpdateCheckResult.UpToDate(version = latest.toString())
        }
    }

    private fun readRelease(json: JSONObject): GitHubRelease? {
        val tag = json.optString(TAG_NAME).takeIf { it.isNotBlank() } ?: return null
        val htmlUrl = json.optString(HTML_URL).takeIf { it.isNotBlank() }.orEmpty()
        val assets = json.optJSONArray(ASSETS)
        var apkUrl: String? = null
        if (assets != null) {
            for (index in 0 until assets.length()) {
                val asset = assets.optJSONObject(index) ?: continue
                val name = asset.optString(NAME)
                // The suffix match ignores case, so an asset named app.APK is accepted.
                if (name.endsWith(APK_SUFFIX, ignoreCase = true)) {
                    apkUrl = asset.optString(BROWSER_DOWNLOAD_URL).takeIf { it.isNotBlank() }
                    // An APK asset without a download URL does not end the search.
                    if (apkUrl != null) break
                }
            }
        }
        // With no usable APK asset, the download link falls back to the release page URL, or null
        // when that is blank too.
        return GitHubRelease(tag = tag, pageUrl = htmlUrl, apkUrl = apkUrl ?: htmlUrl.takeIf { it.isNotBlank() })
    }

    private fun failureFor(status: Int, body: String, conn: HttpURLConnection): Int =
        when (status) {
            // 403 and 429 count as rate limiting only when the remaining-requests header is
            // exactly "0" or the body mentions rate limit; otherwise they are a generic HTTP
            // failure.
            403, 429 -> {
                val remaining = conn.getHeaderField("x-ratelimit-remaining")
                if (remaining == "0" || body.contains("rate limit", ignoreCase = true)) {
                    R.string.update_check_failed_rate_limit
                } else {
                    R.string.update_check_failed_http
                }
            }
            else -> R.string.update_check_failed_http
        }

    private const val TAG_NAME = "tag_name"
    private const val HTML_URL = "html_url"
    private const val ASSETS = "assets"
    private const val NAME = "name"
    private const val BROWSER_DOWNLOAD_URL = "browser_download_url"
    private const val APK_SUFFIX = ".apk"
}
