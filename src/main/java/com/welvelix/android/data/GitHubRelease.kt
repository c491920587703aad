/*
 * Holds a release's tag, page link and APK link, which may be absent.
 */
package com.welvelix.android.data

data class GitHubRelease(
    val tag: String,
    val pageUrl: String,
    val apkUrl: String?,
)
