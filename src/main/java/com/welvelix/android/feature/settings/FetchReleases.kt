/*
 * Lists driver releases for a source by passing its API URL and the caller's prefix directly to
 * DriverReleaseClient.
 */
package com.welvelix.android.feature.settings

import com.welvelix.android.data.driver.DriverReleaseClient
import com.welvelix.android.data.driver.DriverReleaseResult
import com.welvelix.android.data.driver.DriverSource

internal suspend fun fetchReleases(source: DriverSource, prefix: String): DriverReleaseResult =
    DriverReleaseClient.listReleases(source.apiUrl, prefix)
