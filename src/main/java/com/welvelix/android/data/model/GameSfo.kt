package com.welvelix.android.data.model

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets

/**
 * Parser for a `param.sfo` file, used to discover a title's save folder name.
 * Supports the uint32 value format; every other format is read as a string.
 * Returns null when the file cannot be read or parsed.
 */
object GameSfo {
    private const val MAGIC = 0x46535000 // "\0PSF" little-endian
    private const val FORMAT_UINT32 = 0x0404

    // Caps how much of the file is buffered; a real param.sfo is well under this.
    private const val LIMIT = 1 shl 20

    /** Reads [file] and returns its key/value pairs, or null on any read or parse failure. */
    fun read(file: File): Map<String, String>? {
        // A missing or unreadable file yields null, like a parse failure.
        val data = try {
            readLimited(file)
        } catch (e: Exception) {
            return null
        }
        return parse(data)
    }

    private fun readLimited(paramSfo: File): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(16 * 1024)
        FileInputStream(paramSfo).use { input ->
            while (out.size() < LIMIT) {
                // Each read asks only for the room left, so the buffer stops at LIMIT; bytes
                // beyond it are ignored.
                val read = input.read(buf, 0, buf.size.coerceAtMost(LIMIT - out.size()))
                if (read < 0) break
                out.write(buf, 0, read)
            }
        }
        return out.toByteArray()
    }

    /** The save folder name for [paramSfo], honoring `INSTALL_DIR_SAVEDATA`, else `TITLE_ID`. */
    fun saveDirName(paramSfo: File): String? {
        val map = read(paramSfo) ?: return null
        // INSTALL_DIR_SAVEDATA wins over TITLE_ID; a blank value falls through to the next key.
        map["INSTALL_DIR_SAVEDATA"]?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        map["TITLE_ID"]?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        return null
    }

    private fun parse(data: ByteArray): Map<String, String>? {
        // Header is 20 bytes: magic, key table offset at 8, data table offset at 12, entry count
        // at 16.
        if (data.size < 20) return null
        val buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        if (buf.getInt(0) != MAGIC) return null
        val keyTableStart = buf.getInt(8)
        val dataTableStart = buf.getInt(12)
        val entryCount = buf.getInt(16)
        // Long math avoids Int overflow for huge counts; 10 entries need 20 + 160 = 180 bytes.
        if (entryCount < 0 || 20L + entryCount * 16L > data.size) return null

        val result = HashMap<String, String>()
        for (i in 0 until entryCount) {
            val e = 20 + i * 16
            // Key offset and format are unsigned 16-bit, masked so values above 32767 stay
            // positive.
            val keyOffset = buf.getShort(e).toInt() and 0xFFFF
            val format = buf.getShort(e + 2).toInt() and 0xFFFF
            val valueLen = buf.getInt(e + 4)
            val valueOffset = buf.getInt(e + 12)

            val keyPos = keyTableStart + keyOffset
            // A bad key offset rejects the whole file, while a bad value only drops its entry.
            if (keyPos !in data.indices) return null
            val key = readString(data, keyPos, data.size - keyPos) ?: continue

            val valuePos = dataTableStart + valueOffset
            val value = readValue(buf, data, format, valuePos, valueLen)
            // With duplicate keys the later entry wins.
            if (value != null) result[key] = value
        }
        return result
    }

    private fun readValue(buf: ByteBuffer, data: ByteArray, format: Int, start: Int, length: Int): String? {
        // Compared as start > size - length so start + length cannot overflow.
        if (start < 0 || length < 0 || start > data.size - length) return null
        return if (format == FORMAT_UINT32) {
            // Read as unsigned: bytes FF FF FF FF give "4294967295", not "-1".
            if (length < 4) null else (buf.getInt(start).toLong() and 0xFFFFFFFFL).toString()
        } else {
            readString(data, start, length)
        }
    }

    /** A NUL terminated string starting at [start], at most [limit] bytes long. */
    private fun readString(data: ByteArray, start: Int, limit: Int): String? {
        if (start !in data.indices) return null
        var end = start
        val stop = minOf(data.size, start + limit)
        // Stops at the first NUL or at the limit, so an unterminated string keeps every byte up to
        // the limit.
        while (end < stop && data[end] != 0.toByte()) end++
        return String(data, start, end - start, StandardCharsets.UTF_8)
    }
}
