/*
 * Turns a game's eboot.bin into the files an emulator launch reads from the app's private
 * gow3port/data directory. prepare hands the eboot, the rendered patch catalog, the selected patch
 * names, the engine fps and the device RAM to the native compiler, then parses the JSON it
 * returns. That JSON gains the title id and eboot hash and is saved as patch_status.json.
 * content.bin is then written from the SFO user params, and the boot image is linked with a module
 * list. launch.env is written last, so it exists only when linking succeeded.
 */
package com.welvelix.android.data

import android.app.ActivityManager
import android.content.Context
import android.util.Log
import com.welvelix.android.data.model.GameSfo
import com.welvelix.android.data.model.LaunchParams
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Runs the patch compile (`gow3prepare`, fed with the catalog, INI toggles and
 * the device's real RAM) and materializes the content.bin + boot-linked
 * `eboot.bin` that the emulator reads from `<filesDir>/gow3port/data/`.
 */
object Gow3Prepare {
    /**
     * Log tag used for every message from this object.
     */
    private const val TAG = "Devil May Cry 4"

    private const val BASE_DMEM_MB = 7104

    /**
     * Module list for boot linking when the INI has no linked_modules entry and the title id has
     * no special case.
     */
    private val DEFAULT_LINKED_MODULES = listOf("libc.prx", "libSceFios2.prx")

    /**
     * Only success is cached, so a failed load is retried on each call to load.
     */
    @Volatile
    private var loaded = false

    /**
     * Loads the native patch compiler once; returns false when this build
     * does not contain it.
     */
    private fun load(): Boolean {
        if (loaded) return true
        return try {
            System.loadLibrary("gow3prepare")
            loaded = true
            true
        } catch (error: UnsatisfiedLinkError) {
            Log.w(TAG, "libgow3prepare is not in this build; patches cannot be compiled", error)
            false
        }
    }

    /**
     * Outcome of [prepare], mostly read from the JSON object the compiler
     * writes into `patch_status.json`.
     */
    data class Result(
        val ok: Boolean,
        val reason: String,
        val applied: List<String>,
        val skipped: Map<String, String>,
        val dmemMb: Int,
        val vblankHz: Int,
        val renderResolution: String,
        val writeCount: Int,
        val message: String,
    )

    /**
     * Compiles patches for the eboot living at `<gameDir>/eboot.bin`, writes
     * `content.bin` + a boot-linked `eboot.bin` plus `launch.env`/`patch_status.json`
     * into `<filesDir>/gow3port/data/`, and returns the parsed outcome.
     *
     * @param context used only for `filesDir` and the host's real RAM size.
     * @param gameDir directory holding `eboot.bin`.
     * @param updateDir directory of an installed title update whose
     *   `sce_sys/param.sfo` user-params feed `nativeContentProfile`.
     *   Null (or not a directory) means [gameDir]'s own `param.sfo` is used instead.
     * @param catalog the patch catalog; the compiler receives it in the form
     *   rendered by [com.welvelix.android.data.toNativeInput].
     */
    @JvmStatic
    fun prepare(
        context: Context,
        gameDir: File,
        updateDir: File?,
        catalog: PatchCatalog,
        ini: Map<String, String>,
    ): Result {
        /**
         * The output location depends only on the app's filesDir, never on gameDir, so each run
         * overwrites the previous game's output.
         */
        val gameRoot = File(context.filesDir, "gow3port")
        val outDir = File(gameRoot, "data")
        if (!outDir.isDirectory && !outDir.mkdirs()) {
            // Every failure Result carries the same fallback values: BASE_DMEM_MB, 60 Hz, "native"
            // resolution and zero writes, with the cause in message.
            return Result(false, "prepare-failed", emptyList(), emptyMap(), BASE_DMEM_MB, 60, "native", 0, "cannot create ${outDir.path}")
        }

        val eboot = File(gameDir, "eboot.bin")
        if (!eboot.isFile) {
            return Result(false, "prepare-failed", emptyList(), emptyMap(), BASE_DMEM_MB, 60, "native", 0, "no eboot.bin in ${gameDir.path}")
        }
        if (!load()) {
            return Result(false, "prepare-failed", emptyList(), emptyMap(), BASE_DMEM_MB, 60, "native", 0, "libgow3prepare is missing from this build")
        }

        val selectedNames = catalog.selected(ini).toList()
        /**
         * A missing or non-numeric engine_fps, such as "abc", falls back to
         * LaunchParams.DEFAULT_ENGINE_FPS.
         */
        val engineFps = ini["engine_fps"]?.toIntOrNull() ?: LaunchParams.DEFAULT_ENGINE_FPS

        var patchStatus: JSONObject
        try {
            val resultJson = nativeCompile(
                eboot.absolutePath,
                catalog.toNativeInput(),
                outDir.absolutePath,
                catalog.appVersion,
                selectedNames.toTypedArray(),
                BASE_DMEM_MB,
                engineFps,
                deviceMemoryMb(context),
            )
            // Any exception from the native call or from parsing its string as JSON ends the run
            // before any file is written here.
            patchStatus = JSONObject(resultJson)
        } catch (error: Exception) {
            Log.e(TAG, "patch compilation failed", error)
            return Result(false, "prepare-failed", emptyList(), emptyMap(), BASE_DMEM_MB, 60, "native", 0, error.message ?: error.javaClass.simpleName)
        }

        val ebootSha256 = sha256(eboot)
        patchStatus.put("title_id", catalog.titleId)
        patchStatus.put("eboot_sha256", ebootSha256)
        /**
         * The status file is saved before its fields are read back, so it exists even when reason
         * reports a failure; toString(2) indents by two spaces.
         */
        File(outDir, "patch_status.json").writeText(patchStatus.toString(2) + "\n")

        /**
         * A status without a reason is treated as "prepare-failed".
         */
        val reason = patchStatus.optString("reason", "prepare-failed")
        val effective = patchStatus.optJSONObject("effective")
        /**
         * Each effective value falls back separately, so a missing effective object or a missing
         * key keeps BASE_DMEM_MB, 60 Hz or "native".
         */
        val dmemMb = effective?.optInt("dmem_mb", BASE_DMEM_MB) ?: BASE_DMEM_MB
        val vblankHz = effective?.optInt("vblank_hz", 60) ?: 60
        val renderResolution = effective?.optString("render_resolution", "native") ?: "native"
        val appliedArray = patchStatus.optJSONArray("applied")
        val applied = if (appliedArray != null) {
            (0 until appliedArray.length()).map { appliedArray.optString(it) }
        } else emptyList()
        val skippedObj = patchStatus.optJSONObject("skipped")
        val skipped = if (skippedObj != null) {
            // Each skipped key maps to its string value, so the map holds one entry per skipped
            // patch key reported by the compiler.
            skippedObj.keys().asSequence().associateWith { skippedObj.optString(it) }
        } else emptyMap()
        val writeCount = patchStatus.optInt("write_count", 0)

        // The title update's SFO is used when one is present, otherwise the base game's.
        val profileSfo = if (updateDir != null && updateDir.isDirectory) updateDir else gameDir
        val sfo = GameSfo.read(File(profileSfo, "sce_sys/param.sfo")) ?: emptyMap()
        val userParams = IntArray(4) { i ->
            sfo["USER_DEFINED_PARAM_${i + 1}"]?.toLongOrNull()?.takeIf { it in 0..0xFFFFFFFFL }?.toInt() ?: 0
        }
        /**
         * A failed content.bin write is only logged, and preparation goes on to linking.
         */
        if (!nativeContentProfile(outDir.absolutePath, 3, userParams)) {
            Log.w(TAG, "cannot write content.bin into ${outDir.path}")
        }

        /**
         * The INI value is split on spaces, commas and semicolons, so "libc.prx, libSceFios2.prx"
         * yields two names; a value that yields no names gives an empty list, not the defaults.
         */
        val linkedModules = ini["linked_modules"]?.split(' ', ',', ';')
            ?.map { it.trim() }?.filter { it.isNotEmpty() }
            ?: when (catalog.titleId) {
                "CUSA01022" -> listOf("libc.prx", "libSceFios2.prx",
                    "../Binaries/ntjobcode/ORBIS/Submission/NTJobCode.prx")
                else -> DEFAULT_LINKED_MODULES
            }
        try {
            // Linking reports failure either by throwing or by returning false.
            check(nativeBootLinked(gameDir.absolutePath, outDir.absolutePath, linkedModules.toTypedArray())) {
                "boot image linking failed"
            }
        } catch (error: Exception) {
            Log.e(TAG, "boot image linking failed", error)
            return Result(
                false,
                "prepare-failed",
                emptyList(),
                emptyMap(),
                BASE_DMEM_MB,
                60,
                "native",
                0,
                error.message ?: error.javaClass.simpleName,
            )
        }

        /**
         * launch.env is written only after linking has succeeded. Each value is wrapped in single
         * quotes.
         */
        val launchEnv = StringBuilder()
        /**
         * Each line is a shell export, so the file can be sourced to set these variables before
         * launch.
         */
        launchEnv.appendLine("export GOW3_DEFERRED_READBACK='1'")
        launchEnv.appendLine("export GOW3_STALE_READBACK='1'")
        launchEnv.appendLine("export GOW3_ASYNC_SHADERS='1'")
        launchEnv.appendLine("export GOW3_READBACK_LINEAR='1'")
        launchEnv.appendLine("export GOW3_GAME_TITLE='${catalog.titleId}'")
        launchEnv.appendLine("export GOW3_GAME_VERSION='${catalog.appVersion}'")
        launchEnv.appendLine("export GOW3_EBOOT_SHA256='$ebootSha256'")
        launchEnv.appendLine("export GOW3_PATCH_STATUS='$reason'")
        /**
         * Applied patch names are joined with ";", and an empty list gives an empty value.
         */
        launchEnv.appendLine("export GOW3_PATCHES='${applied.joinToString(";")}'")
        launchEnv.appendLine("export GOW3_PATCHES_ONLY='1'")
        launchEnv.appendLine("export GOW3_ENGINE_FPS='$engineFps'")
        launchEnv.appendLine("export GOW3_DMEM_MB='$dmemMb'")
        launchEnv.appendLine("export GOW3_VBLANK_HZ='$vblankHz'")
        launchEnv.appendLine("export GOW3_PATCH_INPUTS='{}'")
        File(outDir, "launch.env").writeText(launchEnv.toString())

        /**
         * Zero writes count as failure unless the compiler reported nothing to apply: writeCount 0
         * with "compiled" gives ok=false, and writeCount 0 with "no-patches" gives ok=true.
         */
        val ok = !(writeCount <= 0 && reason != "no-patches" && reason != "no-applicable-patches")
        /**
         * For the three normal reasons, message is the applied list's toString, such as "[a, b]";
         * otherwise it is the reason itself.
         */
        val message = when (reason) {
            "compiled", "no-patches", "no-applicable-patches" -> applied.toString()
            else -> reason
        }
        return Result(ok, reason, applied, skipped, dmemMb, vblankHz, renderResolution, writeCount, message)
    }

    private fun deviceMemoryMb(context: Context): Long {
        val memInfo = ActivityManager.MemoryInfo()
        // If the service is unavailable, memInfo keeps its zero totalMem, so the compiler receives
        // 0 MB.
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        am?.getMemoryInfo(memInfo)
        // Integer division truncates, so 8,000,000,000 bytes gives 7629 MB.
        return memInfo.totalMem / (1024L * 1024L)
    }

    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Reads the file in 64 KiB chunks and stops when read returns a non-positive count.
        FileInputStream(file).use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                md.update(buffer, 0, read)
            }
        }
        // Each digest byte becomes two lowercase hex digits, giving a 64-character string.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Returns the status JSON as text; prepare parses it and treats any exception as a failed
     * compile.
     */
    private external fun nativeCompile(
        ebootPath: String,
        patchInput: String,
        outDir: String,
        appVersion: String,
        selected: Array<String>,
        baseDmemMb: Int,
        engineFps: Int,
        deviceMemMb: Long,
    ): String

    /**
     * Writes content.bin into outDir; a false return is only logged by prepare.
     */
    private external fun nativeContentProfile(outDir: String, sku: Int, userParams: IntArray): Boolean

    /**
     * A false return and a thrown exception both make prepare fail, through the check call.
     */
    private external fun nativeBootLinked(gameDir: String, outDir: String, moduleFiles: Array<String>): Boolean
}
