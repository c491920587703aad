package com.welvelix.android.feature.settings

import android.content.Context
import com.welvelix.android.data.driver.DriverAsset
import com.welvelix.android.data.driver.DriverDownloadResult
import com.welvelix.android.data.driver.DriverInstallResult
import com.welvelix.android.data.driver.DriverInstaller

/**
 * Only a trailing ".zip" is stripped from the asset name, e.g. "driver.zip" becomes "driver";
 * other names pass unchanged.
 */
private suspend fun installDriver(
    context: Context,
    result: DriverDownloadResult.Done,
    asset: DriverAsset,
): DriverInstallResult =
    DriverInstaller.install(
        context.filesDir,
        result.file,
        asset.name.removeSuffix(".zip"),
    )
