/*
 * Adapts startDownload into a plain (DriverAsset) -> Unit callback by binding the scope, context,
 * completion format and install callback, and by turning three Compose MutableStates into setter
 * lambdas.
 */
package com.welvelix.android.feature.settings

import com.welvelix.android.data.driver.DriverAsset

/** Wrapper that starts the download of a single asset. */
private class AssetDownloadAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val downloadState: androidx.compose.runtime.MutableState<ActiveDownload?>,
    private val context: android.content.Context,
    private val doneFmt: String,
    private val onInstalled: () -> Unit,
    private val downloadedUrls: androidx.compose.runtime.MutableState<Set<String>>,
    private val jobRef: androidx.compose.runtime.MutableState<kotlinx.coroutines.Job?>,
) : (DriverAsset) -> Unit {
    override fun invoke(asset: DriverAsset) {
        // The current download state is read at each call, and the lambdas only assign to the held
        // states, so anything startDownload hands them becomes visible to Compose readers.
        startDownload(
            asset, downloadState.value, { downloadState.value = it }, scope, context, doneFmt,
            onInstalled, { downloadedUrls.value = it }, { jobRef.value = it },
        )
    }
}
