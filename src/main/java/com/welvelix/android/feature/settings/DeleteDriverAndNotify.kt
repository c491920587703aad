package com.welvelix.android.feature.settings

import android.content.Context
import android.widget.Toast
import com.welvelix.android.R
import com.welvelix.android.data.Gow3Data
import com.welvelix.android.data.driver.DriverDeleteResult
import com.welvelix.android.data.driver.DriverEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Deletes the driver and notifies the user (IO off the main thread). */
internal suspend fun deleteDriverAndNotify(
    context: Context,
    deletedFallbackFmt: String,
    deletedFmt: String,
    entry: DriverEntry,
    onIniChanged: () -> Unit,
) {
    val iniFile = Gow3Data.config(context)
    // Deletion runs on the IO dispatcher. The Toasts below run back on the caller's dispatcher.
    val result = withContext(Dispatchers.IO) { deleteDriver(context, iniFile!!, entry) }
    when (result) {
        is DriverDeleteResult.Done -> {
            // fallbackToSystem picks the fallback message for a driver that was the selected one.
            val fmt = if (result.fallbackToSystem) deletedFallbackFmt else deletedFmt
            Toast.makeText(context, fmt.format(entry.name), Toast.LENGTH_SHORT).show()
        }
        is DriverDeleteResult.Rejected ->
            Toast.makeText(context, R.string.settings_save_failed, Toast.LENGTH_SHORT).show()
    }
    // Runs after both Done and Rejected, so the caller reloads the ini either way.
    onIniChanged()
}
