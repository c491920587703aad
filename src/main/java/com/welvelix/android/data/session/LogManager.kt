package com.welvelix.android.data.session

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.core.content.FileProvider
import com.welvelix.android.R
import com.welvelix.android.data.Gow3Data
import com.welvelix.android.data.archive.LogArchive
import com.welvelix.android.data.model.DeviceInfo
import java.io.File
import java.io.IOException
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Logs-section actions: export the log archive to a user-picked location, or
 * share it via a temp file under `cacheDir/share/`.
 *
 * Both archives are assembled by [LogArchive.writeZip] from [buildEntries]:
 * the game logs (each capped to its last 8 MB), a copy of `dmc.ini` without
 * secret-looking keys, a `logcat` dump capped to its last 4 MB, and a
 * `report.txt` with device info. Secret-looking log lines are left out.
 */
class LogManager(private val activity: Activity) {

    companion object {
        private const val DEFAULT_EXPORT_NAME = "DMC4SE-Logs"
        /**
         * This code must not clash with other request codes handled by the host Activity.
         */
        const val REQUEST_EXPORT = 1006
        private const val SHARE_DIR = "share"
    }

    /** Receives the chooser result; cleared once onActivityResult consumes it. */
    private var pending: ((LogResult) -> Unit)? = null

    fun logsDir(): File = Gow3Data.logs(activity)

    // ===== Export: ACTION_CREATE_DOCUMENT picker =====

    /**
     * Start the system "save this file" picker with a default name. Only one
     * export can be in flight at a time, so a second call simply replaces the
     * pending callback.
     */
    fun launchExport(onResult: (LogResult) -> Unit) {
        // The check runs before the picker, so the user is not asked for a location when nothing
        // can be exported.
        if (!LogArchive.hasLogs(logsDir())) {
            onResult(LogResult.Failed(activity.getString(R.string.log_no_logs)))
            return
        }
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/zip"
            putExtra(Intent.EXTRA_TITLE, "$DEFAULT_EXPORT_NAME-${LogArchive.stamp()}.zip")
        }
        // Set before launching so the result can find it. It is cleared again if the launch
        // throws.
        pending = onResult
        try {
            @Suppress("DEPRECATION")
            activity.startActivityForResult(intent, REQUEST_EXPORT)
        } catch (e: Exception) {
            // No file picker available.
            pending = null
            onResult(
                LogResult.Failed(
                    activity.getString(
                        R.string.no_file_picker_fmt,
                        e.message ?: activity.getString(R.string.unknown_error)
                    )
                )
            )
        }
    }

    /**
     * Forward the host Activity's onActivityResult here. Returns true when the
     * code belonged to this manager (so the caller can swallow it).
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
        if (requestCode != REQUEST_EXPORT) return false
        // Claim the callback so it fires only once.
        val cb = pending
        val uri = intent?.data
        pending = null
        // With no pending callback, the code is still claimed so the host does not treat it as its
        // own.
        cb ?: return true

        if (resultCode != Activity.RESULT_OK || uri == null) {
            cb(LogResult.Cancelled)
            return true
        }
        // Building and copying the zip is file I/O, so it runs off the UI thread. Only the
        // callback goes back to it.
        Thread {
            val res = exportTo(uri)
            activity.runOnUiThread { cb(res) }
        }.start()
        return true
    }

    private fun exportTo(uri: Uri): LogResult {
        val logs = logsDir()
        // Checked again because logs may have been removed while the picker was open.
        if (!LogArchive.hasLogs(logs)) return LogResult.Failed(activity.getString(R.string.log_no_logs))
        // The zip is fully built in a temp file before the picked document is opened. If building
        // fails, the destination is never opened for writing.
        val cacheFile = File(Gow3Data.root(activity), ".export-logs.tmp")
        cacheFile.delete()
        return try {
            LogArchive.writeZip(buildEntries(logs), cacheFile)

            val out = activity.contentResolver.openOutputStream(uri)
                ?: return LogResult.Failed(activity.getString(R.string.log_write_failed))
            out.use { os ->
                cacheFile.inputStream().use { input ->
                    input.copyTo(os)
                }
            }
            LogResult.Success(activity.getString(R.string.log_exported_fmt, displayName(uri) ?: activity.getString(R.string.selected_location)))
        } catch (e: Exception) {
            LogResult.Failed(activity.getString(R.string.log_export_failed_fmt, e.message ?: activity.getString(R.string.unknown_error)))
        } finally {
            // The temp file is deleted on success, failure and early return alike.
            cacheFile.delete()
        }
    }

    // ===== Share: temp zip under cacheDir/share + ACTION_SEND =====

    /** Build the archive off-thread and report the outcome via [onResult] on the UI thread. */
    fun launchShare(onResult: (LogResult) -> Unit) {
        if (!LogArchive.hasLogs(logsDir())) {
            onResult(LogResult.Failed(activity.getString(R.string.log_no_logs_share)))
            return
        }
        Thread {
            var uri: Uri? = null
            var failMsg: String? = null
            try {
                uri = prepareSharedArchive()
            } catch (e: Exception) {
                failMsg = e.message ?: activity.getString(R.string.unknown_error)
            }
            // Copied into vals so the UI-thread lambda can smart-cast `finalUri` to non-null.
            val finalUri = uri
            val finalFail = failMsg
            activity.runOnUiThread {
                if (finalUri == null) {
                    onResult(
                        LogResult.Failed(
                            activity.getString(
                                R.string.log_share_failed_fmt,
                                finalFail ?: activity.getString(R.string.unknown_error)
                            )
                        )
                    )
                    return@runOnUiThread
                }
                try {
                    activity.startActivity(shareIntent(finalUri))
                    // Success means the chooser started, not that anything was actually sent.
                    onResult(LogResult.Success(activity.getString(R.string.log_shared)))
                } catch (e: Exception) {
                    onResult(
                        LogResult.Failed(
                            activity.getString(
                                R.string.log_share_failed_fmt,
                                e.message ?: activity.getString(R.string.unknown_error)
                            )
                        )
                    )
                }
            }
        }.start()
    }

    /**
     * Write the zip into `cacheDir/share/`, purge older share-zips, and hand
     * the resulting `content://` Uri back. The caller decides when to start
     * the chooser. Throws [IOException] if the log folder has no log files yet.
     */
    @Throws(IOException::class)
    private fun prepareSharedArchive(): Uri {
        val logs = logsDir()
        if (!LogArchive.hasLogs(logs)) throw IOException(activity.getString(R.string.log_no_logs_share))
        val dir = File(activity.cacheDir, SHARE_DIR).apply { mkdirs() }
        val now = System.currentTimeMillis()
        // Stale zips are purged before the new one exists, so it cannot be among them. Failed
        // deletes are ignored.
        LogArchive.staleArchives(dir, now).forEach { it.delete() }
        val out = File(dir, "$DEFAULT_EXPORT_NAME-${LogArchive.stamp()}.zip")
        LogArchive.writeZip(buildEntries(logs), out)
        // The authority must match a FileProvider declared for this package whose paths cover
        // `cacheDir/share`. Otherwise this call throws.
        return FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", out)
    }

    private fun shareIntent(uri: Uri): Intent {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "application/zip"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return Intent.createChooser(send, activity.getString(R.string.log_share_chooser)).apply {
            // The read grant is set on the chooser too, so it reaches the app the user picks.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    // ===== shared zip assembly =====

    /** Captured logcat text, its report note and the number of lines left out. */
    private data class Logcat(val content: String, val note: String, val removed: Int)

    /**
     * Assemble the archive payload: `android-game.log` and `.prev` (each as its
     * last 8 MB, without secret-looking lines), `dmc.ini` without
     * secret-looking keys, a `logcat` dump, and `report.txt` with device info,
     * a note per entry and the report time.
     */
    @Throws(IOException::class)
    private fun buildEntries(logDir: File): Map<String, ByteArray> {
        /**
         * A LinkedHashMap keeps insertion order, so zip entries follow the order they are added
         * here.
         */
        val entries = LinkedHashMap<String, ByteArray>()
        val report = mutableListOf<String>()

        var secretRemoved = 0
        for (name in listOf("android-game.log", "android-game.prev.log")) {
            val f = File(logDir, name)
            if (f.isFile) {
                val scrubbed = StringWriter().also {
                    // The cap is 8 * 1024 * 1024 = 8,388,608. The returned count of dropped lines
                    // adds to the report total.
                    secretRemoved += LogArchive.tailStripped(f, LogArchive.LOG_CAP, it)
                }.toString()
                entries["logs/$name"] = scrubbed.toByteArray(Charsets.UTF_8)
                report += "$name: included (last 8 MB)"
            }
        }

        val dmcIni = Gow3Data.config(activity)
        if (dmcIni.isFile) {
            val (scrubbed, removed) = LogArchive.settingsStripped(dmcIni)
            entries["dmc.ini"] = scrubbed.toByteArray(Charsets.UTF_8)
            report += "Settings: dmc.ini" +
                (if (removed > 0) " ($removed lines with secret-looking keys left out)" else "")
        } else {
            report += "Settings: no dmc.ini"
        }

        val lc = captureLogcat()
        entries["logcat.txt"] = lc.content.toByteArray(Charsets.UTF_8)
        report += "Logcat: ${lc.note}"
        /**
         * Logcat drops count toward the same total as the game logs.
         */
        secretRemoved += lc.removed

        // Device info first, then the per-entry notes.
        val reportText = buildString {
            append(DeviceInfo.report(activity))
            report.forEach { append(it).append('\n') }
            if (secretRemoved > 0) append("Log lines left out as possible secrets: $secretRemoved\n")
            // Locale.US keeps digits ASCII on any device locale. `Z` adds the numeric UTC offset,
            // e.g. `+0200`.
            append("Report time: ").append(SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(Date())).append('\n')
        }
        entries["report.txt"] = reportText.toByteArray(Charsets.UTF_8)
        return entries
    }

    /**
     * Capture `logcat -d -v threadtime`, keeping an in-memory ring buffer of
     * complete lines capped at 4 MB, so only the newest tail is held.
     * Secret-looking lines are dropped before the ring buffer and counted in
     * [Logcat.removed]. Best-effort: on any failure, include an error line
     * instead of throwing, so the user still can share the game logs.
     *
     * When the 4 MB budget was exceeded, the content starts with a cut notice.
     */
    private fun captureLogcat(): Logcat {
        val ring = ArrayDeque<String>()
        var bytes = 0L
        var truncated = false
        var removed = 0
        var proc: Process? = null
        val note = try {
            val process = ProcessBuilder("logcat", "-d", "-v", "threadtime")
                .redirectErrorStream(true)
                .start()
            proc = process
            process.inputStream.bufferedReader().useLines { lines ->
                for (line in lines) {
                    // Drop secret-looking lines before anything observes them.
                    if (LogArchive.secretLine.containsMatchIn(line)) {
                        removed++
                        continue
                    }
                    // Ring buffer: keep only the newest lines within 4 MB.
                    ring.addLast(line)
                    // The budget counts UTF-16 chars plus one for the newline, not encoded bytes:
                    // a 99-char line adds 100.
                    bytes += line.length + 1
                    // The `ring.size > 1` guard always keeps the newest line, even when that line
                    // alone is over the 4 MB budget.
                    while (bytes > LogArchive.LOGCAT_CAP && ring.size > 1) {
                        bytes -= ring.pollFirst()!!.length + 1
                        truncated = true
                    }
                }
            }
            // This wait runs only after the output has been drained. A timeout throws, so the
            // capture falls back to the error line.
            if (!process.waitFor(5, TimeUnit.SECONDS)) throw IOException("logcat did not finish")
            "logcat.txt, ${ring.size} lines" +
                (if (truncated) " (cut to the last 4 MB)" else "")
        } catch (e: Exception) {
            // Partial output is discarded so the entry holds only the error line, with no cut notice.
            ring.clear()
            truncated = false
            ring.add("logcat could not be read: $e")
            "could not be read ($e)"
        } finally {
            // The process is force-destroyed on every path, including success, so a stuck logcat
            // never outlives the capture.
            proc?.destroyForcibly()
        }
        val sb = StringBuilder()
        // The cut notice comes before the kept lines, so a reader sees the start is missing.
        if (truncated) sb.append("[Cut: only the last 4 MB of logcat is kept]\n")
        ring.forEach { sb.append(it).append('\n') }
        return Logcat(sb.toString(), note, removed)
    }

    /**
     * Display name of a picked Uri for the export success message. Tries the
     * provider first, then falls back to the Uri's own last path segment.
     */
    private fun displayName(uri: Uri): String? {
        try {
            activity.contentResolver.query(
                uri, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null
            )?.use { c ->
                val i = c.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
                // A negative index means the provider did not return the display-name column.
                if (i >= 0 && c.moveToFirst()) {
                    val name = c.getString(i)
                    if (!name.isNullOrEmpty()) return name
                }
            }
        } catch (e: Exception) {
            // Provider lookup failed; use the Uri path instead.
        }
        // Fallback is the text after the last '/', e.g. `Download/x.zip` gives `x.zip`. An empty
        // result becomes null.
        return uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotEmpty() }
    }
}
