package com.welvelix.android.feature.settings

import androidx.compose.runtime.MutableState
import com.welvelix.android.data.driver.DriverAsset
import com.welvelix.android.data.driver.DriverDownloadResult
import com.welvelix.android.data.driver.DriverDownloader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Progress only updates an existing ActiveDownload, so a null state stays null. isCancelled
 * becomes true once this scope is no longer active.
 */
private suspend fun CoroutineScope.downloadDriverAsset(
    asset: DriverAsset,
    prefix: String,
    zip: java.io.File,
    downloadState: MutableState<ActiveDownload?>,
): DriverDownloadResult =
    DriverDownloader.download(
        asset.downloadUrl,
        prefix,
        zip,
        onProgress = { received, total ->
            val current = downloadState.value
            downloadState.value = current?.copy(received = received, total = total)
        },
        isCancelled = { !isActive },
    )
