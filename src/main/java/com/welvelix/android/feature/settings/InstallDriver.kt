/*
 * Installs a driver into the app's files directory in two ways: from a completed download, named
 * after the asset minus its .zip suffix, or from a user-picked content URI that is first copied
 * into a cache file. Both paths end in DriverInstaller.install.
 */
package com.welvelix.android.feature.settings

import android.content.Context
import android.net.Uri
import com.welvelix.android.data.driver.DriverAsset
import com.welvelix.android.data.driver.DriverDownloadResult
import com.welvelix.android.data.driver.DriverInstallFailure
import com.welvelix.android.data.driver.DriverInstallResult
import com.welvelix.android.data.driver.DriverInstaller
import java.io.File
import java.io.FileOutputStream

internal suspend fun installDriver(
    context: Context,
    result: DriverDownloadResult.Done,
    asset: DriverAsset,
): DriverInstallResult =
    DriverInstaller.install(
        context.filesDir,
        result.file,
        asset.name.removeSuffix(".zip"),
    )

/** Installs a driver zip selected by the user (sideload). */
internal fun installDriver(context: Context, uri: Uri, name: String?): DriverInstallResult {
    // The millisecond timestamp gives each import its own cache file name.
    val tmp = File(context.cacheDir, "driver-import-${System.currentTimeMillis()}.zip")
    return try {
        // A null stream returns BAD_ZIP before the cache file is created.
        val input = context.contentResolver.openInputStream(uri)
            ?: return DriverInstallResult.Failed(DriverInstallFailure.BAD_ZIP)
        input.use { FileOutputStream(tmp).use { out -> it.copyTo(out) } }
        // A null name falls back to "import"; a name such as "x.zip" becomes "x".
        DriverInstaller.install(context.filesDir, tmp, name?.removeSuffix(".zip") ?: "import")
    } catch (e: Exception) {
        // Only a thrown exception deletes the cache copy, and any exception, including I/O errors,
        // is reported as BAD_ZIP.
        tmp.delete()
        DriverInstallResult.Failed(DriverInstallFailure.BAD_ZIP)
    }
}
