package com.welvelix.android.data.archive

import java.io.BufferedInputStream
import java.io.File
import java.io.Writer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/*
 * LogArchive -- what we do to the logs before they leave the phone.
 *
 *   1. Cut what is too big: a log keeps only its last [cap] bytes.
 *   2. Strip lines that look like secrets -- a token, password, cookie or a
 *      Steam-guard code.
 *   3. Pack the result into one zip.
 *
 * dmc.ini gets its credential keys dropped from the copy that is shared.
 */
object LogArchive {

    /** What a log may weigh before we keep only its tail. */
    const val LOG_CAP = 8L * 1024 * 1024

    /** What a logcat capture may weigh, in bytes. */
    const val LOGCAT_CAP = 4L * 1024 * 1024

    /** How long a packed archive is kept before [staleArchives] returns it. */
    const val SHARE_KEEP_MS = 10L * 60 * 1000

    private const val ROOT = "logs"

    /** A line that looks like it carries a secret.  Better to lose a line than to leak one. */
    val secretLine = Regex(
        """(?i)(token|passw(or)?d|cookie|secret|steam_?guard|refresh_?key)\s*[=:]"""
    )

    /** The ini keys that are dropped from a copy that is going to be shared. */
    val secretKey = Regex("""(?i)token|password|key|cookie|steam""")

    /** Is there any file under [logs] worth packing? */
    fun hasLogs(logs: File): Boolean =
        logs.isDirectory && logs.walkTopDown().any { it.isFile }

    /**
     * Old archives the shared cache dir should forget.  Files newer than
     * [keepMs] are never returned.
     */
    fun staleArchives(dir: File, now: Long, keepMs: Long = SHARE_KEEP_MS): List<File> =
        dir.listFiles()?.filter { it.isFile && now - it.lastModified() > keepMs } ?: emptyList()

    /** Timestamp in the form yyyyMMdd-HHmmss. */
    fun stamp(now: Date = Date()): String =
        SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(now)

    /**
     * Pack [logs] into [target], each entry named by its path relative to the
     * parent of [logs], plus [extraEntries] added under their own names.
     */
    fun pack(logs: File, target: File, extraEntries: Map<String, String> = emptyMap()) {
        // Entry names start with the logs folder's own name, e.g. "logs/app.log".
        val base = logs.parentFile ?: error("logs has no parent directory")
        ZipOutputStream(target.outputStream().buffered()).use { zip ->
            logs.walkTopDown().forEach { f ->
                val entry = f.relativeTo(base).invariantSeparatorsPath
                if (f.isDirectory) {
                    // The trailing slash is what marks a directory entry in a zip.
                    zip.putNextEntry(ZipEntry("$entry/"))
                    zip.closeEntry()
                } else {
                    zip.putNextEntry(ZipEntry(entry))
                    f.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
            // An extra name equal to a packed file's path makes ZipOutputStream throw on the
            // duplicate entry.
            extraEntries.forEach { (name, body) ->
                zip.putNextEntry(ZipEntry(name))
                zip.write(body.toByteArray())
                zip.closeEntry()
            }
        }
    }

    /** Write a zip.  Entry name -> bytes; no directory tree, no default. */
    fun writeZip(entries: Map<String, ByteArray>, target: File) {
        ZipOutputStream(target.outputStream().buffered()).use { zip ->
            entries.forEach { (name, bytes) ->
                zip.putNextEntry(ZipEntry(name))
                zip.write(bytes)
                zip.closeEntry()
            }
        }
    }

    /**
     * Copy [source] into [writer], cutting it to the last [cap] bytes and stripping
     * secret-looking lines.  Returns how many lines were stripped.
     */
    fun tailStripped(source: File, cap: Long, writer: Writer): Int {
        var stripped = 0
        BufferedInputStream(source.inputStream()).use { input ->
            val size = source.length()
            if (size > cap) {
                var left = size - cap
                while (left > 0) {
                    val skipped = input.skip(left)
                    // skip may return 0 before the wanted count is reached; stopping here keeps
                    // the loop from spinning.
                    if (skipped <= 0) break
                    left -= skipped
                }
                // land on a line boundary, so the first line is a whole one
                var c = input.read()
                // Reads up to and including the next newline, so the partial line that the skip
                // landed in is dropped along with the cut part.
                while (c >= 0 && c != '\n'.code) c = input.read()
                // shr 20 gives whole MiB, rounded down: an 8 MiB cap on a 12.5 MiB log reads "last
                // 8 MB of this 12 MB log".
                writer.write("[Cut: only the last ${cap shr 20} MB of this ${size shr 20} MB log is kept]\n")
            }
            // The reader continues from where the skip and the newline scan left the stream, and
            // decodes as UTF-8.
            input.bufferedReader().lineSequence().forEach { line ->
                if (secretLine.containsMatchIn(line)) {
                    stripped++
                    writer.write("[line left out: looks like a secret]\n")
                } else {
                    writer.write(line)
                    writer.write("\n")
                }
            }
        }
        return stripped
    }

    /**
     * Replace secret-looking lines in [text] with a marker line.
     * Returns the cleaned text and how many lines were left out.
     */
    fun stripSecrets(text: String): Pair<String, Int> {
        var stripped = 0
        val out = StringBuilder()
        val lines = text.split('\n')
        lines.forEachIndexed { i, line ->
            if (i == lines.lastIndex && line.isEmpty()) return@forEachIndexed // the newline we did not add
            if (secretLine.containsMatchIn(line)) {
                stripped++
                out.append("[line left out: looks like a secret]\n")
            } else {
                out.append(line).append('\n')
            }
        }
        return out.toString() to stripped
    }

    /**
     * dmc.ini with every line whose key looks like a credential removed.
     * Everything else stays.
     */
    fun settingsStripped(ini: File): Pair<String, Int> {
        var stripped = 0
        val out = StringBuilder()
        ini.readLines(Charsets.UTF_8).forEach { line ->
            val key = line.substringBefore('=', "")
            // The pattern matches anywhere in the key, so any key containing "key" or "steam" is
            // dropped too.
            if (key.isNotEmpty() && secretKey.containsMatchIn(key)) {
                stripped++
                return@forEach
            }
            out.append(line).append('\n')
        }
        return out.toString() to stripped
    }
}
