/*
 * Imports a driver zip from a URI: installDriver runs on the IO dispatcher, then the caller's
 * dispatcher shows a success or failure toast, clears the importing flag and calls onIniChanged so
 * the settings can refresh.
 */
package com.welvelix.android.feature.settings

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.welvelix.android.R
import com.welvelix.android.data.driver.DriverInstallResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Imports a local zip (sideload) and notifies the user (IO off the main thread). */
internal suspend fun importDriver(
    context: Context,
    uri: Uri,
    doneFmt: String,
    onIniChanged: () -> Unit,
    importing: MutableState<Boolean>,
) {
    val name = displayName(context, uri)
    // withContext suspends until installDriver returns, so the toast and state updates below run
    // back on the caller's dispatcher.
    val result = withContext(Dispatchers.IO) { installDriver(context, uri, name) }
    when (result) {
        is DriverInstallResult.Success ->
            Toast.makeText(context, doneFmt.format(result.name), Toast.LENGTH_SHORT).show()
        is DriverInstallResult.Failed ->
            Toast.makeText(context, R.string.driver_dl_failed_install, Toast.LENGTH_LONG).show()
    }
    // The flag is cleared whether the install succeeded or failed.
    importing.value = false
    onIniChanged()
}
