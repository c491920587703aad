package com.welvelix.android.feature.home

import android.content.Context
import com.welvelix.android.data.driver.DriverEntry
import com.welvelix.android.data.driver.DriverManager
import kotlinx.coroutines.CoroutineScope

/** Suspend lambda scanning the driver entries in the app's files directory. */
private class ScanDrivers(
    private val context: Context,
) : suspend (CoroutineScope) -> List<DriverEntry> {
    /**
     * The scope argument goes unused, and filesDir is resolved on each call rather than cached.
     */
    override suspend fun invoke(scope: CoroutineScope): List<DriverEntry> = DriverManager.scan(context.filesDir)
}
