package com.welvelix.android.data.driver

import java.io.File

/** Terminal outcome of one streamed download (retries handled by [DriverDownloader]). */
sealed class DriverDownloadResult {
    /** The file landed at the requested [file]; existing targets were overwritten. */
    data class Done(val file: File) : DriverDownloadResult()

    /** The transfer failed after the attempts allowed by the proxy setting. */
    data class Failed(val hadProxyRetry: Boolean) : DriverDownloadResult()

    /** The cancel poll tripped before completion; the partial was removed. */
    data object Cancelled : DriverDownloadResult()
}
