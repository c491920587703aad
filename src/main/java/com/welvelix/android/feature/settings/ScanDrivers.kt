package com.welvelix.android.feature.settings

import android.content.Context
import com.welvelix.android.data.driver.DriverEntry
import com.welvelix.android.data.driver.DriverManager

/** Lists the installed drivers. */
internal fun scanDrivers(context: Context): List<DriverEntry> =
    DriverManager.scan(context.filesDir)
