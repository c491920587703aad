package com.welvelix.android.data

sealed class UpdateCheckResult {
    /** A newer release is published; [version] is the normalized version of its tag. */
    data class Newer(val version: String, val release: GitHubRelease) : UpdateCheckResult()
    /**
     * [version] is the latest tag's normalized version, which can equal or be older than the
     * installed one.
     */
    data class UpToDate(val version: String) : UpdateCheckResult()
    data class Failed(val messageRes: Int) : UpdateCheckResult()

    /** The installed version or the latest tag could not be parsed; [reason] tells which. */
    data class NotComparable(
        val currentVersion: String?,
        val latestTag: String?,
        val reason: NotComparableReason,
    ) : UpdateCheckResult()
}
