package com.welvelix.android.data.session

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import com.welvelix.android.R
import com.welvelix.android.core.settings.GamePrefs
import com.welvelix.android.data.Gow3Data
import com.welvelix.android.data.archive.SaveArchive
import com.welvelix.android.data.archive.SaveArchiveProblem
import com.welvelix.android.data.model.GameSfo
import java.io.File

/**
 * Exports `savedata/` to a .zip chosen by the user, or imports one and replaces
 * the current folder (old content kept under `savedata_backups/`).
 */
class SaveManager(private val activity: Activity) {

    private val gamePrefs = GamePrefs(activity)
    private var pending: ((SaveResult) -> Unit)? = null

    fun savedataDir(): File = File(Gow3Data.user(activity), "savedata")
    fun savedataBackupsDir(): File = File(Gow3Data.user(activity), "savedata_backups")

    /**
     * Save-directory name read from the installed game's `sce_sys/param.sfo`
     * (update folder first, then base game). `null` if no param.sfo could be read.
     */
    fun expectedTitle(): String? {
        // The update folder is checked first, so its param.sfo wins over the base game's.
        for (dir in listOfNotNull(gamePrefs.updateDir(), gamePrefs.gameDir())) {
            GameSfo.saveDirName(File(dir, "sce_sys/param.sfo"))?.let { return it }
        }
        return null
    }

    /** Opens the system "save as" file picker pre-filled with a timestamped name. */
    fun launchExport(onResult: (SaveResult) -> Unit) {
        if (!SaveArchive.hasSaves(savedataDir())) {
            onResult(SaveResult.Failed(activity.getString(R.string.save_no_saves)))
            return
        }
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/zip"
            putExtra(Intent.EXTRA_TITLE, "$DEFAULT_EXPORT_NAME-${SaveArchive.stamp()}.zip")
        }
        // Set before launching so onActivityResult can find it. It is cleared again if no picker
        // can be started, so a stale callback is never called later.
        pending = onResult
        try {
            activity.startActivityForResult(intent, REQUEST_EXPORT)
        } catch (e: Exception) {
            pending = null
            onResult(SaveResult.Failed(
                activity.getString(R.string.no_file_picker_fmt, e.message ?: activity.getString(R.string.unknown_error))
            ))
        }
    }

    /** Opens the system file picker to import a save .zip, replacing current saves. */
    fun launchImport(onResult: (SaveResult) -> Unit) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/zip"
        }
        pending = onResult
        try {
            activity.startActivityForResult(intent, REQUEST_IMPORT)
        } catch (e: Exception) {
            pending = null
            onResult(SaveResult.Failed(
                activity.getString(R.string.no_file_picker_fmt, e.message ?: activity.getString(R.string.unknown_error))
            ))
        }
    }

    /** Pass the activity's onActivityResult here; returns true if it was ours. */
    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
        val isExport = requestCode == REQUEST_EXPORT
        val isImport = requestCode == REQUEST_IMPORT
        if (!isExport && !isImport) return false
        // The callback is taken and cleared before anything else, so each launch gets at most one
        // result, even when this one is a cancel.
        val callback = pending
        val uri = intent?.data
        pending = null
        // Null means no launch is pending, for example after the activity was recreated. The
        // request code is still ours, so the result counts as handled.
        if (callback == null) return true
        // A missing URI is treated like a user cancel, since there is nothing to read or write.
        if (resultCode != Activity.RESULT_OK || uri == null) {
            callback(SaveResult.Cancelled)
            return true
        }
        // Zip and file work runs off the main thread. The callback is always posted back to the UI
        // thread.
        Thread {
            val result = if (isExport) exportTo(uri) else importFrom(uri)
            activity.runOnUiThread { callback(result) }
        }.start()
        return true
    }

    private fun exportTo(uri: Uri): SaveResult {
        val source = savedataDir()
        if (!SaveArchive.hasSaves(source)) {
            return SaveResult.Failed(activity.getString(R.string.save_no_saves))
        }
        // Build the zip in app storage first, then copy it to the chosen location.
        val staging = File(Gow3Data.root(activity), ".export-saves.tmp").also { it.delete() }
        return try {
            SaveArchive.pack(source, staging)
            activity.contentResolver.openOutputStream(uri)?.use { output ->
                staging.inputStream().use { input -> input.copyTo(output) }
            } ?: return SaveResult.Failed(activity.getString(R.string.save_write_failed))
            SaveResult.Success(activity.getString(R.string.save_exported_fmt, displayName(uri) ?: activity.getString(R.string.selected_location)))
        } catch (e: Exception) {
            SaveResult.Failed(activity.getString(R.string.save_export_failed_fmt, e.message ?: activity.getString(R.string.unknown_error)))
        } finally {
            // Also runs on the early return when the provider gives no output stream.
            staging.delete()
        }
    }

    private fun importFrom(uri: Uri): SaveResult {
        val staging = File(Gow3Data.user(activity), "savedata.restoring")
        // The archive is validated against the installed title; null when none is known.
        val expected = expectedTitle()
        return try {
            // The stream is read to the end by validate, so extract opens the URI a second time.
            // validate returns null for a fit archive, so a missing stream is checked before it runs.
            val problem = (activity.contentResolver.openInputStream(uri)
                ?: return SaveResult.Failed(activity.getString(R.string.save_read_failed))).use { input ->
                SaveArchive.validate(input, expected)
            }
            // Any problem rejects the import before staging or savedata are touched.
            if (problem != null) return SaveResult.Failed(saveArchiveProblemMessage(problem))

            // Extract into a staging folder first; the current saves are only
            // replaced once extraction has succeeded.
            staging.deleteRecursively()
            activity.contentResolver.openInputStream(uri)?.use { input ->
                SaveArchive.extract(input, staging)
            } ?: return SaveResult.Failed(activity.getString(R.string.save_read_failed))

            val savedata = savedataDir()
            // A null backup means there were no saves, the backups folder could not be created, or
            // the copy reported failure. The import still replaces savedata in each of these
            // cases.
            val backup = backupExisting(savedata)
            SaveArchive.replaceStaging(staging, savedata)
            val message = if (backup != null) {
                activity.getString(R.string.save_imported_with_backup_fmt, backup.name)
            } else {
                activity.getString(R.string.save_imported)
            }
            SaveResult.Success(message)
        } catch (e: Exception) {
            // Only the staging folder is cleaned up here. If the failure happened before
            // replaceStaging, savedata is left as it was.
            staging.deleteRecursively()
            SaveResult.Failed(activity.getString(R.string.save_import_failed_fmt, e.message ?: activity.getString(R.string.unknown_error)))
        }
    }

    /** Copies the current saves aside before an import replaces them. Returns null if nothing was backed up. */
    private fun backupExisting(savedata: File): File? {
        if (!SaveArchive.hasSaves(savedata)) return null
        val backupsDir = savedataBackupsDir()
        if (!backupsDir.isDirectory && !backupsDir.mkdirs()) return null
        // The timestamped name is chosen with backupsDir passed in, so earlier backups there are
        // taken into account.
        val backup = File(backupsDir, SaveArchive.backupName(backupsDir, SaveArchive.stamp()))
        return if (savedata.copyRecursively(backup)) backup else null
    }

    private fun saveArchiveProblemMessage(problem: SaveArchiveProblem): String = when (problem) {
        is SaveArchiveProblem.NotAZip -> activity.getString(R.string.save_archive_not_zip)
        is SaveArchiveProblem.NoContent -> activity.getString(R.string.save_archive_no_content)
        is SaveArchiveProblem.UnsafePath -> activity.getString(R.string.save_archive_unsafe_path_fmt, problem.name)
        is SaveArchiveProblem.DuplicateEntry -> activity.getString(R.string.save_archive_duplicate_fmt, problem.name)
        is SaveArchiveProblem.WrongLayout -> activity.getString(R.string.save_archive_wrong_layout_fmt, problem.name)
        // Without an expected title, fall back to the wrong-layout message.
        is SaveArchiveProblem.UnsupportedTitle -> problem.expected?.let {
            activity.getString(R.string.save_archive_title_fmt, problem.name, it)
        } ?: activity.getString(R.string.save_archive_wrong_layout_fmt, problem.name)
    }

    private fun displayName(uri: Uri): String? {
        try {
            activity.contentResolver.query(
                uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null
            )?.use { cursor ->
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // getColumnIndex returns -1 when the provider lacks the column.
                if (index >= 0 && cursor.moveToFirst()) {
                    val name = cursor.getString(index)
                    if (!name.isNullOrEmpty()) return name
                }
            }
        } catch (_: Exception) {
        }
        // Fallback for a URI such as ".../document/primary:Saves/a.zip", which gives "a.zip". An
        // empty segment becomes null.
        return uri.lastPathSegment?.substringAfterLast('/')?.ifEmpty { null }
    }

    companion object {
        const val REQUEST_EXPORT = 1004
        const val REQUEST_IMPORT = 1005
        private const val DEFAULT_EXPORT_NAME = "DMC4SE-Saves"
    }
}
