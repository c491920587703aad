/*
 * Outcome of one release-feed request: parsed releases, rate limiting, network failure or another
 * HTTP status.
 */
package com.welvelix.android.data.driver

sealed class DriverReleaseResult {
    data class Ok(val releases: List<DriverRelease>) : DriverReleaseResult()
    object RateLimited : DriverReleaseResult()
    object Network : DriverReleaseResult()
    data class Http(val status: Int) : DriverReleaseResult()
}
