package com.welvelix.android.data.archive

import java.io.File
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Packing, validation, and extraction of a slot's save archive.
 *
 * An archive is a ZIP of the `savedata` tree, rooted at `savedata/`.
 */
object SaveArchive {

    /** The user id every supported title's saves live under. */
    const val USER_ID = "1"

    private const val ROOT = "savedata"

    /**
     * True when [savedata] is a directory *and* contains at least one file.
     * A non-existent or empty directory is treated as "no saves".
     */
    fun hasSaves(savedata: File): Boolean =
        savedata.isDirectory && savedata.walkTopDown().any { it.isFile }

    /**
     * Compresses [savedata] into [target], one entry per file, directories
     * included, with names relative to [savedata]'s parent so the archive
     * roots at `savedata/`.
     */
    fun pack(savedata: File, target: File) {
        val parent = savedata.parentFile ?: error("savedata has no parent directory")
        ZipOutputStream(target.outputStream().buffered()).use { out ->
            savedata.walkTopDown().forEach { file ->
                val entryName = file.relativeTo(parent).invariantSeparatorsPath
                if (file.isDirectory) {
                    out.putNextEntry(ZipEntry("$entryName/"))
                    out.closeEntry()
                } else {
                    out.putNextEntry(ZipEntry(entryName))
                    file.inputStream().use { it.copyTo(out) }
                    out.closeEntry()
                }
            }
        }
    }

    /**
     * Validates the archive in [input] without extracting it. Returns null
     * when the archive is fit to extract for a title whose serial is
     * [expectedTitle], or the first [SaveArchiveProblem] found.
     */
    fun validate(input: InputStream, expectedTitle: String?): SaveArchiveProblem? {
        val seen = HashSet<String>()
        var files = 0
        try {
            ZipInputStream(input).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    val problem = validateEntry(entry.name, seen, expectedTitle)
                    if (problem != null) return problem
                    if (!entry.isDirectory) files++
                }
            }
        } catch (e: Exception) {
            return SaveArchiveProblem.NotAZip
        }
        return if (files == 0) SaveArchiveProblem.NoContent else null
    }

    private fun validateEntry(
        name: String,
        seen: MutableSet<String>,
        expectedTitle: String?,
    ): SaveArchiveProblem? {
        if (!isSafePath(name)) return SaveArchiveProblem.UnsafePath(name)
        if (!seen.add(name)) return SaveArchiveProblem.DuplicateEntry(name)
        if (!name.startsWith(ROOT)) return SaveArchiveProblem.WrongLayout(name)
        if (!isSupportedName(name, expectedTitle)) {
            return SaveArchiveProblem.UnsupportedTitle(name, expectedTitle)
        }
        return null
    }

    private fun isSafePath(name: String): Boolean {
        if (name.isEmpty()) return false
        if (name.startsWith("/")) return false
        if (name.contains('\\')) return false
        val segments = name.trimEnd('/').split('/')
        return segments.none { it.isEmpty() || it == "." || it == ".." }
    }

    /**
     * True when [name] stays within the supported layout. A specific
     * [expectedTitle] must match the title component (or its `.memory`
     * form); without one, any non-empty title component is accepted.
     */
    private fun isSupportedName(name: String, expectedTitle: String?): Boolean {
        val parts = name.trimEnd('/').split('/')
        return when {
            parts.size == 1 -> parts[0] == ROOT
            parts[0] != ROOT -> false
            parts.size == 2 -> parts[1] == USER_ID
            parts[1] != USER_ID -> false
            expectedTitle == null -> parts[2].isNotEmpty()
            else ->
                parts[2] == expectedTitle ||
                    parts[2] == "$expectedTitle.memory"
        }
    }

    /**
     * Extracts [input] into [staging], an empty directory that will become
     * `savedata/`. Entries are re-rooted so the ZIP's leading `savedata/`
     * component is dropped: `savedata/1/x` lands at `staging/1/x`.
     *
     * Call [validate] first — this trusts the layout check rather than
     * repeating it.
     */
    fun extract(input: InputStream, staging: File) {
        val base = staging.canonicalFile.toPath()
        ZipInputStream(input).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                // The root directory entry itself has nothing left to extract.
                if (entry.name == ROOT || entry.name == "$ROOT/") continue
                val withoutRoot = entry.name.removePrefix("$ROOT/")
                val dest = File(staging, withoutRoot)
                if (!dest.canonicalFile.toPath().startsWith(base)) {
                    error("archive entry lies outside the target directory: ${entry.name}")
                }
                if (entry.isDirectory) {
                    dest.mkdirs()
                } else {
                    dest.parentFile?.mkdirs()
                    dest.outputStream().use { zip.copyTo(it) }
                }
            }
        }
    }

    /**
     * Swaps [staging] in as the slot's `savedata/`, retiring the directory
     * it replaces to a sibling first. If the final rename fails the old
     * saves are put back.
     */
    fun replaceStaging(staging: File, savedata: File) {
        val old = File(savedata.parentFile, "$ROOT.old")
        old.deleteRecursively()
        if (savedata.exists() && !savedata.renameTo(old)) {
            error("could not move aside the existing savedata")
        }
        val installed = staging.renameTo(savedata)
        if (!installed) {
            if (old.exists()) old.renameTo(savedata)
            error("could not apply the imported saves")
        }
        old.deleteRecursively()
    }

    /**
     * A name for a backup taken at [now]. [backupName] picks a suffix
     * when that name is already taken.
     */
    fun stamp(now: Date = Date()): String =
        SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(now)

    /**
     * A backup name under [backupsRoot] that is not taken yet: [stamp], or
     * [stamp] with "-2", "-3", … appended if that name already exists.
     */
    fun backupName(backupsRoot: File, stamp: String): String {
        var name = stamp
        var n = 2
        while (File(backupsRoot, name).exists()) {
            name = "$stamp-$n"
            n++
        }
        return name
    }
}
