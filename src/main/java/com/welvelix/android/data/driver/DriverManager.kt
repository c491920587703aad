package com.welvelix.android.data.driver

import com.welvelix.android.core.settings.Gow3Settings
import com.welvelix.android.data.Gow3Data
import org.json.JSONObject
import java.io.File

/**
 * GPU driver library management: scans, selects and deletes the driver entries under
 * files/drivers/<id>/; the selection is written to dmc.ini.
 */
object DriverManager {

    /**
     * The key persisted in dmc.ini. A valid value is a driver entry's folder name; `auto` (and the
     * legacy value `system`) means none is selected.
     */
    const val INI_KEY = "gpu_driver"

    /** Written to the ini to mean "follow the system / load no third-party driver library". */
    const val SYSTEM_VALUE = "auto"

    /**
     * Driver library pointer: a text file whose first line is the file name of the driver library
     * in the same folder.
     */
    private const val LIB_POINTER = "driver.lib"

    /** Optional metadata. */
    private const val META = "meta.json"

    /** Writable driver library root folder: the app-private files/drivers/. */
    fun driversDir(files: File): File = File(files, "drivers")

    /**
     * Scans the fixed location: lists each driver entry under `drivers/`, skipping hidden folders,
     * sorted by name (ignoring case). With no entries it returns an empty list. It also returns an
     * empty list when `drivers/` has not been created yet (it is not created here).
     */
    fun scan(files: File): List<DriverEntry> {
        val root = driversDir(files)
        // listFiles yields null when drivers/ is missing or not a directory, and that case is
        // reported as no entries.
        val children = root.listFiles() ?: return emptyList()
        return children
            .filter { it.isDirectory && !it.name.startsWith(".") }
            .map { entry(it) }
            .sortedBy { it.name.lowercase() }
    }

    /**
     * The currently selected driver package id ([INI_KEY]); null = none selected (follow the
     * system, load no third-party driver library).
     */
    fun selectedId(ini: Map<String, String>): String? {
        // An empty value, "auto" and the legacy "system" all mean no third-party driver is
        // selected.
        val v = ini[INI_KEY]?.trim().orEmpty()
        return if (v.isEmpty() || v == SYSTEM_VALUE || v == "system") null else v
    }

    /**
     * Selects a driver package: writes `gpu_driver` back into dmc.ini ([Gow3Settings.update]).
     * Passing null writes [SYSTEM_VALUE].
     */
    fun select(iniFile: File, id: String?): Boolean =
        Gow3Settings.update(iniFile, mapOf(INI_KEY to (id ?: SYSTEM_VALUE)))

    /**
     * Deletes a driver entry (the whole folder). id must be a valid entry folder name, otherwise
     * INVALID_ID.
     *
     * If the deleted entry is the current [selectedId], **[INI_KEY] also falls back to
     * [SYSTEM_VALUE]**, so no dangling reference is left. When another driver is selected, or
     * none, the ini is left alone.
     *
     * Entry does not exist → NOT_FOUND; deletion fails → IO.
     */
    fun delete(files: File, iniFile: File, id: String): DriverDeleteResult {
        // Rejecting empty ids, ids starting with a dot (including "." and "..") and any separator
        // keeps the resolved path a direct child of drivers/.
        if (!isValidId(id)) return DriverDeleteResult.Rejected(DriverDeleteReason.INVALID_ID)
        val dir = File(driversDir(files), id)
        if (!dir.isDirectory) return DriverDeleteResult.Rejected(DriverDeleteReason.NOT_FOUND)

        // The selection is read before deletion. The ini is only reset after the tree is gone, so
        // a failed delete leaves the current choice untouched.
        val wasSelected = selectedId(Gow3Settings.read(iniFile)) == id
        val deleted = try {
            Gow3Data.deleteTree(dir)
            true
        } catch (_: Exception) {
            false
        }
        if (!deleted) return DriverDeleteResult.Rejected(DriverDeleteReason.IO)

        // The return value of select is not checked. Done still reports fallbackToSystem whenever
        // the deleted entry was the selected one.
        if (wasSelected) select(iniFile, null)
        return DriverDeleteResult.Done(fallbackToSystem = wasSelected)
    }

    /** Cleans an import id into a safe folder name: keeps letters, digits, `-` `_` `.`, turns the
     *  rest into `-`, merges runs of `-`, strips leading and trailing `.` `-` and spaces, and keeps
     *  at most 80 chars; an empty result uses [fallback] instead, and if that is still empty,
     *  null is returned. */
    fun safeId(raw: String?, fallback: String): String? =
        sanitize(raw).takeIf { it.isNotEmpty() } ?: sanitize(fallback).takeIf { it.isNotEmpty() }

    /**
     * Example: " My Driver!!.zip " becomes "-My-Driver--.zip-", then "-My-Driver-.zip-", then
     * "My-Driver-.zip". Truncation runs after trimming, so an 80-char result can still end in "-"
     * or ".".
     */
    private fun sanitize(raw: String?): String =
        (raw ?: "")
            .map { if (it.isLetterOrDigit() || it == '.' || it == '_' || it == '-') it else '-' }
            .joinToString("")
            .replace(Regex("-{2,}"), "-")
            .trim('.', '-', ' ')
            .take(80)

    /** id check: non-empty, does not start with `.`, no path separators; blocks path traversal. */
    private fun isValidId(id: String): Boolean =
        id.isNotEmpty() && !id.startsWith(".") && !id.contains('/') && !id.contains('\\')

    // ── internals ─────────────────────────────────────────────

    private fun entry(dir: File): DriverEntry {
        val pointer = readLibraryPointer(dir)
        val meta = readMeta(dir)
        // libraryName from meta.json is only a display fallback. Validity depends solely on the
        // pointer file.
        val libName = pointer ?: meta.libraryName.orEmpty()
        // Valid only when the library the pointer file names actually exists
        val libraryValid = pointer != null &&
            pointer.isNotEmpty() &&
            !pointer.contains('/') &&
            !pointer.startsWith(".") &&
            File(dir, pointer).isFile
        return DriverEntry(
            id = dir.name,
            name = meta.name ?: dir.name,
            version = meta.version.orEmpty(),
            author = meta.author.orEmpty(),
            library = libName,
            valid = libraryValid,
        )
    }

    private fun readLibraryPointer(dir: File): String? =
        try {
            // A missing or unreadable pointer file, or an empty first line, counts as no pointer.
            File(dir, LIB_POINTER).readLines().firstOrNull()?.trim()?.takeIf { it.isNotEmpty() }
        } catch (_: Exception) {
            null
        }

    private data class Meta(
        val name: String? = null,
        val libraryName: String? = null,
        val version: String? = null,
        val author: String? = null,
    )

    private fun readMeta(dir: File): Meta {
        val text = try {
            File(dir, META).readText()
        } catch (_: Exception) {
            // Without readable meta.json every field is null, so the entry name falls back to the
            // directory name.
            return Meta()
        }
        return try {
            JSONObject(text).let {
                Meta(
                    name = it.optString("name").takeIf(String::isNotBlank),
                    libraryName = it.optString("libraryName").takeIf(String::isNotBlank),
                    version = it.optString("driverVersion").takeIf(String::isNotBlank)
                        ?: it.optString("packageVersion").takeIf(String::isNotBlank),
                    author = it.optString("author").takeIf(String::isNotBlank),
                )
            }
        } catch (_: Exception) {
            Meta()
        }
    }
}
