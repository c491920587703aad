package com.welvelix.android.feature.settings

import android.content.Context
import com.welvelix.android.core.settings.GamePrefs

/** Asset URLs already downloaded and installed, kept in GamePrefs so the marks survive restarts. */
internal object DownloadedMarks {
    fun read(context: Context): Set<String> = GamePrefs(context).downloadedDriverUrls()

    fun mark(context: Context, url: String) {
        GamePrefs(context).markDriverUrlDownloaded(url)
    }
}
