package com.welvelix.android.data.driver

import com.welvelix.android.core.settings.Gow3Settings
import com.welvelix.android.data.Gow3Data
import org.json.JSONObject
import java.io.File

/**
 * GPU 驱动库管理：扫描、选择、删除 files/drivers/<id>/ 下的驱动条目，选择结果写进 gow3.ini。
 */
object DriverManager {

    /** 持久化进 gow3.ini 的键名。有效值为驱动条目的目录名；`auto`（及旧值 `system`）表示未选中。 */
    const val INI_KEY = "gpu_driver"

    /** 写进 ini 表示「跟随系统 / 不装第三方驱动库」。 */
    const val SYSTEM_VALUE = "auto"

    /** 驱动库指针：文本文件，首行是同目录下驱动库的文件名。 */
    private const val LIB_POINTER = "driver.lib"

    /** 可选元数据。 */
    private const val META = "meta.json"

    /** 可写驱动库存根目录：App 私有 files/drivers/。 */
    fun driversDir(files: File): File = File(files, "drivers")

    /**
     * 扫描固定位置：列出 `drivers/` 下各驱动条目。隐藏目录跳过。返回按名称（忽略大小写）字典序。没有条目时
     * 返回空列表。`drivers/` 尚未创建时返回空（不在此创建）。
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

    /** 当前选中驱动包 id（[INI_KEY]）；null= 未选中（跟随系统、不装第三方驱动库）。 */
    fun selectedId(ini: Map<String, String>): String? {
        // An empty value, "auto" and the legacy "system" all mean no third-party driver is
        // selected.
        val v = ini[INI_KEY]?.trim().orEmpty()
        return if (v.isEmpty() || v == SYSTEM_VALUE || v == "system") null else v
    }

    /**
     * 选中驱动包：把 `gpu_driver` 回写进 gow3.ini（[Gow3Settings.update]）。传 null 写入 [SYSTEM_VALUE]。
     */
    fun select(iniFile: File, id: String?): Boolean =
        Gow3Settings.update(iniFile, mapOf(INI_KEY to (id ?: SYSTEM_VALUE)))

    /**
     * 删除一个驱动条目（整目录）。id 须是合法的条目目录名，否则 INVALID_ID。
     *
     * 若删的正是当前 [selectedId]，**同时把 [INI_KEY] 回落 [SYSTEM_VALUE]**，避免留悬空引用。选中
     * 的是别的驱动或未选中时不动 ini。
     *
     * 条目不存在 → NOT_FOUND；删除失败 → IO。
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

    /** 清理导入 id 为安全目录名：保留字母数字 / `-` `_` `.`，其余规整为 `-`，合并连续 `-`，去掉首尾
     *  `.` `-` 空格，最长 80 字符；结果为空时改用 [fallback]，仍为空返回 null。 */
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

    /** id 校验：非空、不以 `.` 开头、无路径分隔，挡掉路径穿越。 */
    private fun isValidId(id: String): Boolean =
        id.isNotEmpty() && !id.startsWith(".") && !id.contains('/') && !id.contains('\\')

    // ── 内部 ───────────────────────────────────────────────────

    private fun entry(dir: File): DriverEntry {
        val pointer = readLibraryPointer(dir)
        val meta = readMeta(dir)
        // libraryName from meta.json is only a display fallback. Validity depends solely on the
        // pointer file.
        val libName = pointer ?: meta.libraryName.orEmpty()
        // 只有指针文件指向的库真实存在才算有效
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
