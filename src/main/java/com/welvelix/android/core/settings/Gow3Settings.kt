/*
 * Reads and patches a plain-text settings file made of key=value lines. read parses every
 * non-comment line that has an '=' after its first character into a trimmed map, where a later
 * duplicate key overwrites an earlier one. update rewrites the file through a temporary sibling,
 * replacing lines with matching keys and appending the remaining keys, so untouched lines,
 * comments and unknown keys survive.
 */
package com.welvelix.android.core.settings

import java.io.File

/**
 * The reader/updater for a line-oriented key=value settings file. Unknown keys and other lines
 * are kept as-is; only the keys being patched are rewritten.
 */
object Gow3Settings {

    /** Read all key-values in the file, an empty map if missing or unreadable. Keys and values are trimmed. */
    @JvmStatic
    fun read(file: File): Map<String, String> {
        if (!file.isFile) return emptyMap()
        val out = LinkedHashMap<String, String>()
        try {
            file.forEachLine { line ->
                val eq = line.indexOf('=')
                // eq > 0 drops lines that begin with '='. A line is a comment only when '#' is in
                // its first column.
                if (eq > 0 && !line.startsWith("#")) {
                    out[line.substring(0, eq).trim()] = line.substring(eq + 1).trim()
                }
            }
        } catch (e: Exception) {
            return emptyMap()
        }
        return out
    }

    /** Return the value of one key, null if missing or unreadable. */
    @JvmStatic
    fun read(file: File, key: String): String? = read(file)[key]

    /**
     * Writes [updates] into the settings file and returns whether it was written successfully.
     * The content is written to a .tmp file first and then renamed over the target. Existing keys
     * are replaced in place; new keys are appended in the order they were given.
     */
    @JvmStatic
    fun update(file: File, updates: Map<String, String>): Boolean {
        // A missing or unreadable file starts from no lines, so the output then holds only the
        // updates.
        val lines = try {
            file.readLines()
        } catch (e: Exception) {
            emptyList()
        }

        // Each key is removed from this copy once written, so whatever is left afterwards is
        // appended at the end.
        val remaining = LinkedHashMap(updates)
        val out = ArrayList<String>(lines.size + updates.size)
        for (line in lines) {
            val eq = line.indexOf('=')
            val key = if (eq > 0 && !line.startsWith("#")) line.substring(0, eq).trim() else null
            // Every line with a matching key is replaced, so a later duplicate cannot hide the
            // update from read, and the original spacing is lost: " fps = 30" updated to 60
            // becomes "fps=60".
            if (key != null && updates.containsKey(key)) {
                remaining.remove(key)
                out.add("$key=${updates[key]}")
            } else {
                out.add(line)
            }
        }
        for ((key, value) in remaining) out.add("$key=$value")

        // The temp file sits beside the target, so renameTo stays on one filesystem. On a failed
        // rename or any exception the temp file is deleted, false is returned, and the target file
        // is never written.
        val tmp = File(file.path + ".tmp")
        return try {
            tmp.parentFile?.mkdirs()
            tmp.writeText(out.joinToString("\n") + "\n")
            if (tmp.renameTo(file)) {
                true
            } else {
                tmp.delete()
                false
            }
        } catch (e: Exception) {
            tmp.delete()
            false
        }
    }
}
