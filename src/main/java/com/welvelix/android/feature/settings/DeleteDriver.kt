package com.welvelix.android.feature.settings

import android.content.Context
import com.welvelix.android.data.driver.DriverDeleteResult
import com.welvelix.android.data.driver.DriverEntry
import com.welvelix.android.data.driver.DriverManager
import java.io.File

/** Deletes the driver — I/O. */
internal fun deleteDriver(context: Context, iniFile: File, entry: DriverEntry): DriverDeleteResult =
    DriverManager.delete(context.filesDir, iniFile, entry.id)
