/*
 * Shows the installed graphics drivers as a Compose settings card and offers download, import,
 * delete and network actions for them. The caller's INI map picks the active driver through
 * DriverManager.selectedId, and the list comes from scanDrivers, run on the IO dispatcher. Import,
 * delete and a finished download all end in onDriversChanged. That callback bumps a local revision
 * so the scan runs again, and it calls onIniChanged so the parent can reload. displayName reads a
 * content URI's display name from the content resolver, or gives null.
 */
package com.welvelix.android.feature.settings

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.welvelix.android.R
import com.welvelix.android.data.driver.DriverEntry
import com.welvelix.android.data.driver.DriverManager
import com.welvelix.android.ui.components.ActionButton
import com.welvelix.android.ui.components.LauncherColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Graphics driver manager card.
 *
 * Lists every installed driver, highlights the active one (the valid entry matching
 * [DriverManager.selectedId] for the current INI), and lets the user delete a driver,
 * import one from a local file, download one, or open the network settings.
 * The driver list is loaded off the UI thread whenever the INI changes.
 */
@Composable
fun DriverManagerCard(
    ini: Map<String, String>,
    hasGameDir: Boolean,
    onIniChanged: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // stringResource is composable, so the formats are resolved here during composition and handed
    // to the coroutines as plain strings, since the launcher callback and the launched coroutines
    // cannot call it.
    val importedMsgFmt = stringResource(R.string.driver_dl_done_fmt)
    val deletedMsgFmt = stringResource(R.string.driver_manager_deleted_fmt)
    val deletedFallbackFmt = stringResource(R.string.driver_manager_deleted_fallback_fmt)

    // Starts empty until the first scan finishes, so the first frame shows the stock summary and
    // no rows.
    var drivers by remember { mutableStateOf<List<DriverEntry>>(emptyList()) }
    // A non-null value is what opens ConfirmDeleteDialog below; clearing it closes the dialog.
    var deleteTarget by remember { mutableStateOf<DriverEntry?>(null) }
    var showDownload by remember { mutableStateOf(false) }
    var showProxy by remember { mutableStateOf(false) }
    // The MutableState object is kept as well as the delegate so that importDriver can receive it
    // and clear the flag itself when it ends; both read and write the same state.
    val importingState = remember { mutableStateOf(false) }
    var importing by importingState
    // Import, download and deleting a driver that is not selected leave the INI map unchanged, so
    // they bump this revision to rescan as well.
    var driversRevision by remember { mutableIntStateOf(0) }
    // Changing driversRevision changes a LaunchedEffect key, which cancels any scan in progress
    // and starts a new one.
    val onDriversChanged = {
        driversRevision += 1
        onIniChanged()
    }

    // Re-scan the installed drivers whenever the INI or the installed set changes.
    LaunchedEffect(ini, driversRevision) {
        // The scan runs on Dispatchers.IO, and the result is assigned back in the effect's own
        // context once withContext returns.
        drivers = withContext(Dispatchers.IO) { scanDrivers(context) }
    }

    // OpenDocument hands back the picked URI, or null when the user backs out, which the first
    // line of the callback drops.
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // A second pick made while an import is still running is ignored. The flag is set before
        // the coroutine starts and only cleared by importDriver, so it stays up for the whole
        // import.
        if (importing) return@rememberLauncherForActivityResult
        importing = true
        // The scope belongs to this composition, so leaving the screen cancels a running import
        // coroutine.
        scope.launch {
            importDriver(context, uri, importedMsgFmt, onDriversChanged, importingState)
        }
    }

    // Recomputed on each recomposition from the current INI, so it follows INI edits without a
    // rescan.
    val selectedId = DriverManager.selectedId(ini)
    // Null when no entry has the selected id, when the match is not valid, or while the list is
    // still empty. In each of these cases the summary falls back to the stock label and no row
    // gets the check mark.
    val selectedEntry = drivers.firstOrNull { it.id == selectedId && it.valid }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(LauncherColors.navSurface),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            stringResource(R.string.driver_manager_title),
            color = LauncherColors.accent,
            fontFamily = FontFamily.SansSerif,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.8.sp,
        )

        // Active summary: name + version, then author and library.
        val activeLabel = selectedEntry?.let { driver ->
            val version = if (driver.version.isNotBlank()) "  ·  ${driver.version}" else ""
            "${driver.name}$version"
        } ?: stringResource(
            R.string.driver_manager_system_fmt,
            stringResource(R.string.driver_manager_stock),
        )
        // For example, name "A" with version "1.2" gives "A  ·  1.2", and a blank version gives
        // just "A".
        Text(activeLabel, color = LauncherColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)

        // The author line appears only when the author is non-blank, but the library line always
        // shows for a selected entry.
        if (selectedEntry != null) {
            if (selectedEntry.author.isNotBlank()) {
                Text(
                    stringResource(R.string.driver_manager_author_fmt, selectedEntry.author),
                    color = LauncherColors.textMuted,
                    fontSize = 11.sp,
                )
            }
            Text(
                stringResource(R.string.driver_manager_library_fmt, selectedEntry.library),
                color = LauncherColors.textMuted,
                fontSize = 11.sp,
            )
        }

        // Driver list — one row per driver.
        drivers.forEach { entry ->
            DriverRow(
                entry = entry,
                selected = entry.id == selectedEntry?.id,
                deleteEnabled = hasGameDir,
                onDelete = { deleteTarget = entry },
            )
        }

        // Without a game folder only deletion is disabled; the download and import buttons below
        // stay enabled.
        if (!hasGameDir) {
            Text(
                stringResource(R.string.driver_manager_needs_game_folder),
                color = LauncherColors.textMuted,
                fontSize = 11.sp,
                lineHeight = 16.sp,
            )
        }

        // Action row: download | import | network
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ActionButton(
                stringResource(R.string.driver_manager_download),
                primary = true,
                modifier = Modifier.weight(1f),
                onClick = { showDownload = true },
            )
            ActionButton(
                stringResource(R.string.driver_manager_import),
                primary = false,
                modifier = Modifier.weight(1f),
                onClick = { importLauncher.launch(arrayOf("*/*")) },
            )
            // The network dialog only closes itself on dismiss and does not trigger a rescan.
            ActionButton(
                stringResource(R.string.driver_manager_network),
                primary = false,
                modifier = Modifier.weight(1f),
                onClick = { showProxy = true },
            )
        }

        Text(
            stringResource(R.string.driver_manager_footer),
            color = LauncherColors.textMuted,
            fontSize = 11.sp,
            lineHeight = 16.sp,
        )
    }

    // Confirm-delete modal.
    deleteTarget?.let { target ->
        ConfirmDeleteDialog(
            entry = target,
            onDismiss = { deleteTarget = null },
            onConfirm = {
                deleteTarget = null
                scope.launch {
                    // deleteTarget is cleared before the launch so the dialog closes at once,
                    // while target stays captured in the lambda. Both formats are passed, and the
                    // choice between them is made inside deleteDriverAndNotify.
                    deleteDriverAndNotify(
                        context, deletedFallbackFmt, deletedMsgFmt, target, onDriversChanged,
                    )
                }
            },
        )
    }

    if (showDownload) {
        // A finished download calls onDriversChanged, the same callback that import and delete use.
        DriverDownloadDialog(
            onDismiss = { showDownload = false },
            onInstalled = onDriversChanged,
        )
    }
    // Unlike the download dialog, this one receives no onDriversChanged, so closing it changes
    // neither the driver list nor the INI.
    if (showProxy) {
        DriverProxyDialog(onDismiss = { showProxy = false })
    }
}

/**
 * Draws one driver row: name and version, a check mark when selected, a library line or an invalid
 * warning, and a delete action that opens the confirmation rather than deleting.
 */
@Composable
private fun DriverRow(
    entry: DriverEntry,
    selected: Boolean,
    deleteEnabled: Boolean,
    onDelete: () -> Unit,
) {
    // The selected row gets a stronger accent border, at alpha 0.6 against 0.25 for the others.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(LauncherColors.surface)
            .border(1.dp, LauncherColors.accent.copy(alpha = if (selected) 0.6f else 0.25f), RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Uses the same "  ·  version" suffix rule as the active summary, so both show
                // identical labels.
                val versionTag = if (entry.version.isNotBlank()) "  ·  ${entry.version}" else ""
                Text("${entry.name}$versionTag", color = LauncherColors.textPrimary, fontSize = 12.sp)
                if (selected) {
                    Text("✓", color = LauncherColors.accent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
            // An invalid entry shows a warning in the primary color in place of its library line;
            // such an entry can never be the active one.
            if (entry.valid) {
                Text(
                    stringResource(R.string.driver_manager_library_fmt, entry.library),
                    color = LauncherColors.textMuted,
                    fontSize = 10.sp,
                    lineHeight = 14.sp,
                )
            } else {
                Text(
                    stringResource(R.string.driver_manager_invalid),
                    color = LauncherColors.primary,
                    fontSize = 10.sp,
                    lineHeight = 14.sp,
                )
            }
        }
        // When deleting is disabled the label is dimmed to 40% alpha, and clickable with enabled =
        // false also ignores taps.
        val deleteColor = if (deleteEnabled) LauncherColors.textMuted else LauncherColors.textMuted.copy(alpha = 0.4f)
        Text(
            stringResource(R.string.driver_manager_delete),
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .clickable(enabled = deleteEnabled, onClick = onDelete)
                .padding(horizontal = 8.dp, vertical = 4.dp),
            color = deleteColor,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Confirmation modal: the back button or a tap outside calls onDismiss, which behaves the same as
 * Cancel, and only the Delete button calls onConfirm.
 */
@Composable
private fun ConfirmDeleteDialog(
    entry: DriverEntry,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(LauncherColors.surface)
                .border(1.dp, LauncherColors.accent.copy(alpha = 0.5f), RoundedCornerShape(14.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                stringResource(R.string.driver_manager_confirm_delete_fmt, entry.name),
                color = LauncherColors.textPrimary,
                fontSize = 13.sp,
                lineHeight = 19.sp,
            )
            Row(
                modifier = Modifier.align(Alignment.End),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                ActionButton(stringResource(R.string.dialog_cancel), primary = false, onClick = onDismiss)
                ActionButton(stringResource(R.string.driver_manager_delete), primary = true, onClick = onConfirm)
            }
        }
    }
}

/**
 * Reads the name a document provider reports for a URI. Only the DISPLAY_NAME column is requested,
 * and use closes the cursor on every path.
 */
internal fun displayName(context: Context, uri: Uri): String? {
    return try {
        val cursor = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        cursor?.use {
            val col = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // Null when the column is missing, the cursor has no rows, or the name is null or
            // blank, for example an all-spaces name.
            if (col >= 0 && it.moveToFirst()) it.getString(col)?.takeIf { name -> name.isNotBlank() } else null
        }
    } catch (e: Exception) {
        // Any exception from the query, such as a revoked URI permission, becomes null instead of
        // reaching the caller.
        null
    }
}
