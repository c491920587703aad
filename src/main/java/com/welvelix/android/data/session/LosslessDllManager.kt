/*
 * Imports a user-picked Lossless.dll into app-private storage and reports which copy is in effect.
 * launchPicker stores one callback and opens the system document picker, and the host activity
 * must forward its onActivityResult to onPickerResult. That method passes the returned Uri to
 * importFrom, which checks the name and size before copyInto writes the file. resolve prefers a
 * DLL beside the game folder over the app-private copy, and remove deletes only the app-private
 * one and then resolves again. The pending callback is the only mutable state.
 */
package com.welvelix.android.data.session

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import com.welvelix.android.R
import com.welvelix.android.core.settings.GamePrefs
import com.welvelix.android.data.Gow3Data
import java.io.File
import java.io.FileOutputStream

/**
 * Single-file importer for the optional `Lossless.dll`.
 *
 * The user picks a FILE and we copy it into app-private storage. A copy beside the game folder
 * is only detected, never written.
 */
class LosslessDllManager(private val activity: Activity) {

    companion object {
        /**
         * onPickerResult claims every result carrying this code, so no other request from the same
         * activity may reuse it.
         */
        const val REQUEST_LOSSLESS_DLL = 1003
        const val FILE_NAME = "Lossless.dll"
    }

    /**
     * Holds the callback between launchPicker and onPickerResult. A second launch before any
     * result replaces the first callback, which is then never called.
     */
    private var pending: ((ImportResult) -> Unit)? = null

    fun appCopy(): File = Gow3Data.lossless(activity)

    fun besideGameFolder(): File? {
        val dir = GamePrefs(activity).gameDir() ?: return null
        return try {
            // The DLL is looked for in the parent of the configured game directory, so a gameDir
            // of "/x/games/GoW3" gives "/x/games/Lossless.dll".
            File(dir).parentFile?.let { File(it, FILE_NAME) }
        } catch (_: Exception) {
            null
        }
    }

    fun resolve(): LosslessDllState {
        // The game-folder copy wins even when an app-private copy also exists.
        besideGameFolder()?.let { beside ->
            if (beside.isFile) return installed(beside, LosslessDllSource.GAME_FOLDER)
        }
        val own = appCopy()
        if (own.isFile) return installed(own, LosslessDllSource.APP_PRIVATE)
        return LosslessDllState.NotInstalled
    }

    /** Open the system picker. The result arrives via [onPickerResult]. */
    fun launchPicker(onResult: (ImportResult) -> Unit) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // No MIME filter: the NAME is validated instead.
            type = "*/*"
        }
        // The callback is set before starting so the result can reach it, and it is cleared on
        // failure so a later result cannot deliver to it.
        pending = onResult
        try {
            activity.startActivityForResult(intent, REQUEST_LOSSLESS_DLL)
        } catch (e: Exception) {
            pending = null
            onResult(ImportResult.Failed(activity.getString(R.string.no_file_picker_fmt, e.message ?: activity.getString(R.string.unknown_error))))
        }
    }

    /** Call from Activity.onActivityResult. Returns true if the request code was ours. */
    fun onPickerResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
        if (requestCode != REQUEST_LOSSLESS_DLL) return false
        val cb = pending
        // The callback is cleared before delivery, so a repeated result with this code finds
        // nothing and is consumed without a second call.
        pending = null
        val uri = intent?.data
        val outcome = if (cb == null) {
            // No pending callback: nothing to deliver.
            return true
        } else if (resultCode != Activity.RESULT_OK || uri == null) {
            ImportResult.Cancelled
        } else {
            importFrom(uri)
        }
        cb(outcome)
        return true
    }

    fun importFrom(uri: Uri): ImportResult {
        val name = displayName(uri)
        if (name == null) {
            return ImportResult.Failed(activity.getString(R.string.lossless_no_readable_name))
        }
        // The check is on the name only and ignores case, so "lossless.DLL" passes, and the file's
        // content is never inspected.
        if (!name.equals(FILE_NAME, ignoreCase = true)) {
            return ImportResult.Failed(activity.getString(R.string.lossless_wrong_file_fmt, FILE_NAME, name))
        }
        val size = sizeOf(uri)
        // A null size means the provider did not report one, and it is let through. Only a
        // reported size of zero or less is rejected.
        if (size != null && size <= 0L) {
            return ImportResult.Failed(activity.getString(R.string.lossless_empty_fmt, FILE_NAME))
        }

        val target = copyInto(uri)
            ?: return ImportResult.Failed(activity.getString(R.string.lossless_write_failed_fmt, FILE_NAME))

        // The reported size is read from the copied file, not from the provider.
        return ImportResult.Success(installed(target, LosslessDllSource.APP_PRIVATE))
    }

    /** Remove only the app-private copy. A DLL beside the game is never deleted here. */
    fun remove(): RemoveResult {
        val own = appCopy()
        if (own.exists() && !own.delete()) {
            return RemoveResult.Failed(activity.getString(R.string.lossless_remove_failed_fmt, FILE_NAME))
        }
        val state = resolve()
        // This tells the caller that a game-folder DLL is still in effect after the app copy was
        // removed.
        val beside = state is LosslessDllState.Installed && state.source == LosslessDllSource.GAME_FOLDER
        return RemoveResult.Done(state, beside)
    }

    private fun copyInto(source: Uri): File? {
        val target = appCopy()
        val parent = target.parentFile ?: return null
        if (!parent.isDirectory && !parent.mkdirs()) return null

        // Copy to a sibling temp file and rename, so a half-copied DLL never becomes the
        // configured one.
        val temp = File(parent, ".$FILE_NAME.tmp")
        // Clears any temp file left by an earlier failed copy.
        temp.delete()
        return try {
            activity.contentResolver.openInputStream(source)?.use { input ->
                FileOutputStream(temp).use { output -> input.copyTo(output) }
            } ?: return null
            // If the rename fails, the temp file is dropped and null is returned, which leaves any
            // existing target untouched.
            if (!temp.renameTo(target)) {
                temp.delete()
                null
            } else {
                target
            }
        } catch (_: Exception) {
            temp.delete()
            null
        }
    }

    /**
     * The size falls back to 0 if the file is no longer a regular file when this runs.
     */
    private fun installed(file: File, source: LosslessDllSource): LosslessDllState.Installed =
        LosslessDllState.Installed(file, if (file.isFile) file.length() else 0L, source)

    /**
     * The provider's display name is tried first. Otherwise the text after the final '/' of the
     * last path segment is used, so "primary:Download/Lossless.dll" gives "Lossless.dll".
     */
    private fun displayName(uri: Uri): String? {
        try {
            activity.contentResolver.query(
                uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null,
            )?.use { c ->
                val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (idx >= 0 && c.moveToFirst()) {
                    // An empty display name counts as missing and falls through to the path
                    // fallback.
                    c.getString(idx)?.takeIf { it.isNotEmpty() }?.let { return it }
                }
            }
        } catch (_: Exception) {
            // Fall through to the URI-derived name below.
        }
        // Without a display name, fall back to the last path segment.
        return uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotEmpty() }
    }

    private fun sizeOf(uri: Uri): Long? {
        return try {
            activity.contentResolver.query(
                uri, arrayOf(OpenableColumns.SIZE), null, null, null,
            )?.use { c ->
                val idx = c.getColumnIndex(OpenableColumns.SIZE)
                // Returns null when the column is absent, there is no row, or the value is null.
                if (idx >= 0 && c.moveToFirst() && !c.isNull(idx)) c.getLong(idx) else null
            }
        } catch (_: Exception) {
            null
        }
    }
}
