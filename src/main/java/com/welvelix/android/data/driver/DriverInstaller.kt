package com.welvelix.android.data.driver

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import org.json.JSONObject

/**
 * Validates and atomically installs a driver ZIP. Entries with absolute or `..`
 * paths, or that do not resolve under the staging dir, are rejected, and a
 * rejected install is cleaned up.
 */
object DriverInstaller {

    private const val META = "meta.json"
    private const val LIB_POINTER = "driver.lib"

    /**
     * Validate [zipFile] and install it under driversDir. Returns a structured
     * result.
     *
     * @param zipStem the zip filename stem, used in deriving the driver id.
     */
    fun install(files: File, zipFile: File, zipStem: String): DriverInstallResult {
        if (!zipFile.isFile) return DriverInstallResult.Failed(DriverInstallFailure.BAD_ZIP)

        val dir = DriverManager.driversDir(files)
        if (!dir.isDirectory && !dir.mkdirs()) {
            return DriverInstallResult.Failed(DriverInstallFailure.IO)
        }

        // Extract into a hidden temp dir so a failure never leaves a partial entry.
        val staging = File(dir, ".tmp-${System.currentTimeMillis()}")
        val parsed = extract(zipFile, staging)
        if (parsed == null) {
            cleanup(staging, zipFile)
            // This uses the reason extract recorded, falling back to BAD_ZIP. The ZIP is deleted
            // here as on every later failure.
            return DriverInstallResult.Failed(extractionFailure ?: DriverInstallFailure.BAD_ZIP)
        }

        return finishWith(staging, zipFile, parsed, zipStem)
    }

    private fun finishWith(
        staging: File,
        zipFile: File,
        meta: ParsedMeta,
        zipStem: String,
    ): DriverInstallResult {
        val id = DriverManager.safeId(meta.name, zipStem)
        if (id == null) {
            cleanup(staging, zipFile)
            return DriverInstallResult.Failed(DriverInstallFailure.BAD_NAME)
        }
        val lib = resolveLibrary(staging, meta)
        if (lib == null) {
            cleanup(staging, zipFile)
            return DriverInstallResult.Failed(DriverInstallFailure.NO_LIBRARY)
        }

        val libFile = File(staging, lib)
        if (!libFile.isFile) {
            cleanup(staging, zipFile)
            return DriverInstallResult.Failed(DriverInstallFailure.LIBRARY_MISSING)
        }
        if (!writePointer(staging, lib)) {
            cleanup(staging, zipFile)
            return DriverInstallResult.Failed(DriverInstallFailure.IO)
        }

        // Atomic swap into the final location, carrying the old dir aside so a
        // failed rename can never destroy an existing install of the same id.
        val parent = staging.parentFile ?: staging
        val final = File(parent, id)
        var carriedOld: File? = null
        if (final.exists()) {
            val old = File(parent, ".tmp-old-${System.currentTimeMillis()}")
            // The existing install is moved aside first so the id name is free for staging's
            // rename.
            if (!final.renameTo(old)) {
                cleanup(staging, zipFile)
                return DriverInstallResult.Failed(DriverInstallFailure.IO)
            }
            carriedOld = old
        }
        if (!staging.renameTo(final)) {
            // The restore is best-effort; its result is not checked.
            carriedOld?.let { it.renameTo(final) } // restore the prior install on failure
            cleanup(staging, zipFile)
            return DriverInstallResult.Failed(DriverInstallFailure.IO)
        }
        carriedOld?.deleteRecursively() // new install committed; drop the old copy
        zipFile.delete() // source ZIP is consumed on success
        return DriverInstallResult.Success(id, meta.name, meta.version.orEmpty(), lib)
    }

    private fun cleanup(staging: File, zipFile: File) {
        staging.deleteRecursively()
        zipFile.delete()
    }

    // ---- internals ----

    /** Fields read from `meta.json`. */
    private data class ParsedMeta(
        val name: String,
        val version: String?,
        val libraryName: String?,
    )

    private var extractionFailure: DriverInstallFailure? = null

    /**
     * Resolves the driver library: preferred = `meta.json`'s `libraryName` (a single
     * safe filename); fallback = the SOLE top-level `.so`. With more than one top-level
     * `.so` and no valid `libraryName`, the library is ambiguous → null (NO_LIBRARY).
     */
    private fun resolveLibrary(staging: File, meta: ParsedMeta): String? {
        val preferred = meta.libraryName
        // libraryName is accepted only as a top-level file with no '/' and no leading '.', which
        // rules out ".." and hidden names.
        if (preferred != null && !preferred.contains('/') && !preferred.startsWith(".") &&
            File(staging, preferred).isFile
        ) return preferred

        val soFiles = staging.listFiles()
            ?.filter { it.isFile && it.name.endsWith(".so") }
            ?.map { it.name }
            ?: emptyList()
        // For example, "a.so" and "b.so" without a usable libraryName give null.
        return soFiles.singleOrNull() // null unless EXACTLY one top-level .so
    }

    private fun writePointer(dir: File, lib: String): Boolean = try {
        // The pointer holds the library filename followed by a newline.
        File(dir, LIB_POINTER).writeText("$lib\n")
        true
    } catch (_: Exception) {
        false
    }

    /** Extracts the ZIP into [staging], rejecting unsafe entry names. Returns parsed meta, or null on reject. */
    private fun extract(zipFile: File, staging: File): ParsedMeta? {
        // The failure reason lives on the object across calls, so it is reset here before each
        // extraction.
        extractionFailure = null
        if (!staging.mkdirs()) {
            extractionFailure = DriverInstallFailure.IO
            return null
        }
        // The trailing separator makes the prefix check match whole path segments. For staging
        // "/d/.tmp-5", a sibling "/d/.tmp-5x/a" does not start with "/d/.tmp-5/" and is rejected.
        val stagingRoot = staging.canonicalPath + File.separator

        var entryCount = 0
        try {
            ZipInputStream(BufferedInputStream(FileInputStream(zipFile), 8192)).use { zin ->
                var entry: ZipEntry? = zin.nextEntry
                while (entry != null) {
                    val name = entry.name
                    // Blank-named entries are skipped and not counted, so a ZIP holding only such
                    // entries ends as BAD_ZIP.
                    if (name.isNullOrBlank()) { entry = zin.nextEntry; continue }
                    entryCount++
                    unsafeReason(name, staging, stagingRoot)?.let {
                        extractionFailure = it
                        return null
                    }
                    val out = File(staging, name)
                    if (entry.isDirectory) {
                        out.mkdirs()
                    } else {
                        out.parentFile?.mkdirs()
                        FileOutputStream(out).use { fos -> zin.copyTo(fos) }
                    }
                    zin.closeEntry()
                    entry = zin.nextEntry
                }
            }
        } catch (_: Exception) {
            extractionFailure = DriverInstallFailure.BAD_ZIP
            return null
        }
        if (entryCount == 0) { extractionFailure = DriverInstallFailure.BAD_ZIP; return null }

        // meta.json must exist and declare a name.
        val metaFile = File(staging, META)
        if (!metaFile.isFile) { extractionFailure = DriverInstallFailure.MISSING_META; return null }
        val meta = try {
            JSONObject(metaFile.readText())
        } catch (_: Exception) {
            extractionFailure = DriverInstallFailure.MISSING_META; return null
        }
        // optString returns "" for a missing key, so an absent name fails the blank check.
        val name = meta.optString("name")
        if (name.isBlank()) { extractionFailure = DriverInstallFailure.MISSING_META; return null }
        // driverVersion takes precedence over packageVersion; if both are blank the version is
        // null, and Success reports it as "".
        val version = meta.optString("driverVersion").ifBlank { meta.optString("packageVersion") }
            .ifBlank { null }
        val libraryName = meta.optString("libraryName").ifBlank { null }
        return ParsedMeta(name, version, libraryName)
    }

    /** Returns a rejection reason for an unsafe zip entry name, or null if it is safe. */
    private fun unsafeReason(name: String, staging: File, stagingRoot: String): DriverInstallFailure? {
        if (name.startsWith("/") || name.startsWith("\\")) return DriverInstallFailure.UNSAFE_ENTRY
        // Backslashes are normalised first, so "a\..\b" is rejected the same way as "a/../b".
        val segments = name.replace('\\', '/').split('/')
        if (segments.any { it == ".." }) return DriverInstallFailure.UNSAFE_ENTRY
        // The canonical path resolves "." segments and symlinks, so this catches escapes that the
        // segment check cannot see.
        val canonical = File(staging, name).canonicalPath
        // An entry that resolves to staging itself, such as "./", equals the root without its
        // separator and is allowed.
        if (canonical != stagingRoot.removeSuffix(File.separator) &&
            !canonical.startsWith(stagingRoot)
        ) return DriverInstallFailure.UNSAFE_ENTRY
        return null
    }
}
