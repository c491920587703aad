package com.welvelix.android.data.model

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.Display
import java.io.File
import java.util.Locale

/**
 * Gathers a short, human readable summary of the device. Missing values degrade
 * to "unknown" rather than throwing.
 */
object DeviceInfo {

    /** Multi line "Label: value" report, newline separated. */
    fun report(activity: Activity): String = buildString {
        line("App", "1.0-dmc4se (4)")
        line("Device", deviceLine())
        line("Android", "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}), build ${Build.DISPLAY}")
        line("ABI", Build.SUPPORTED_ABIS.joinToString(", "))
        line("RAM", ram(activity))
        line("Display", displayLine(activity))
        line("GPU", gpuModel())
        line("GPU chip", gpuChipLine())
        line("Kernel", System.getProperty("os.version") ?: "unknown")
    }

    /**
     * Every entry ends with '\n', so the report always ends with a trailing newline.
     */
    private fun StringBuilder.line(key: String, value: String) {
        append(key).append(": ").append(value).append('\n')
    }

    private fun deviceLine(): String {
        val base = "${Build.MANUFACTURER} ${Build.MODEL}"
        // SoC identification only exists from Android 12 (API 31) onward.
        val soc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !Build.SOC_MODEL.isNullOrEmpty() &&
            Build.SOC_MODEL != "unknown") "${Build.SOC_MANUFACTURER} ${Build.SOC_MODEL}" else null
        // Without a usable SoC name the line is just manufacturer and model.
        return if (soc != null) "$base, SoC $soc" else base
    }

    private fun ram(activity: Activity): String = runCatching {
        // runCatching is inline, so this return exits ram() directly with "unknown".
        val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return "unknown"
        val info = ActivityManager.MemoryInfo()
        am.getMemoryInfo(info)
        // totalMem is in bytes; 8589934592 / 1073741824 gives 8.0, shown as "8.0 GB total".
        val gb = info.totalMem / (1024.0 * 1024.0 * 1024.0)
        // Locale.US keeps '.' as the decimal separator. A zero total reads as "unknown".
        if (gb > 0) "%.1f GB total".format(Locale.US, gb) else "unknown"
    }.getOrDefault("unknown")

    private fun displayLine(activity: Activity): String = runCatching {
        // On API 30+ activity.display can be null, which the next check turns into "unknown".
        val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) activity.display
        else @Suppress("DEPRECATION") activity.windowManager.defaultDisplay
        if (display == null) return "unknown"
        val metrics = DisplayMetrics()
        // Real metrics give the full panel size rather than the app window area.
        @Suppress("DEPRECATION") display.getRealMetrics(metrics)
        val hz = display.refreshRate
        // The panel's supported refresh modes (e.g. 60/90/120), listed next to the
        // current rate so the single number is not misread as the only option.
        val modes = runCatching {
            // Rounding merges near rates: 59.94 and 60.0 both become 60, so modes read
            // "60/90/120", ascending.
            display.supportedModes.map { Math.round(it.refreshRate) }.distinct().sorted()
                .joinToString("/")
        }.getOrDefault("")
        // If listing the modes fails, the string is empty and the note is left out.
        val modeNote = if (modes.isNotEmpty()) ", supported $modes Hz" else ""
        "${metrics.widthPixels}x${metrics.heightPixels} at ${"%.1f".format(Locale.US, hz)} Hz$modeNote"
    }.getOrDefault("unknown")

    /**
     * GPU model string from the Adreno KGSL sysfs node, where exposed. Falls back to
     * the GPU family from the device nodes when the sysfs node is missing, empty or
     * not readable.
     */
    private fun gpuModel(): String = runCatching {
        val node = File("/sys/class/kgsl/kgsl-3d0/gpu_model")
        // A node holding only whitespace counts as empty and falls back to the device node check.
        if (node.isFile) node.readText().trim().ifEmpty { gpuByDeviceNode() } else gpuByDeviceNode()
    }.getOrElse { gpuByDeviceNode() }

    /**
     * GPU device node and chip family, or the hardware name when neither the Adreno
     * nor the Mali node exists.
     */
    private fun gpuChipLine(): String = runCatching {
        when {
            // Adreno is checked before Mali, so a device exposing both reports Adreno.
            File("/dev/kgsl-3d0").exists() -> "kgsl-3d0 (Adreno)"
            File("/dev/mali0").exists() -> "mali0 (Mali)"
            else -> Build.HARDWARE.ifBlank { "unknown" }
        }
    }.getOrDefault("unknown")

    private fun gpuByDeviceNode(): String = runCatching {
        when {
            File("/dev/kgsl-3d0").exists() -> "Adreno"
            File("/dev/mali0").exists() -> "Mali"
            else -> Build.HARDWARE.ifBlank { "unknown" }
        }
    }.getOrDefault("unknown")
}
