/*
 * Loads one game's patch list from an XML asset after checking a game folder and an optional
 * update folder, and converts between a flat string settings map and the set of enabled patch
 * names. load reads metadata through GameSfo, prefers the update's metadata when an update is
 * given, checks the title and version against a fixed table, then parse builds the GamePatch
 * entries for that version. selected rebuilds the active set from a stored semicolon list or from
 * defaults, then overrides resolution and frame-rate patches from their own settings. toggle and
 * toggleAll start from selected and return only the keys to write back, and toNativeInput
 * serializes the catalog as space-separated text records.
 */
package com.welvelix.android.data

import android.content.res.AssetManager
import com.welvelix.android.data.model.GameSfo
import java.io.File
import java.io.IOException
import java.io.InputStream
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import org.w3c.dom.Element
import org.xml.sax.SAXException

data class PatchCatalog(
    val titleId: String,
    val appVersion: String,
    val patches: List<GamePatch>,
) {
    /**
     * Keeps catalog order, since it filters patches rather than the name set.
     */
    val skipVideoPatches: List<GamePatch> get() = patches.filter { it.name in SKIP_VIDEO_PATCHES }
    /**
     * For example, titleId "CUSA01623" with appVersion "01.02" gives "patches_CUSA01623_01_02", so
     * each title and version keeps its own stored list.
     */
    val selectionKey: String get() = "patches_${titleId}_${appVersion.replace('.', '_')}"

    fun selected(ini: Map<String, String>): Set<String> {
        val selected =
            if (ini.containsKey(selectionKey)) {
                // A stored empty string yields an empty set, which differs from a missing key:
                // only a missing key falls back to the patches enabled by default.
                ini.getValue(selectionKey).split(';').filter(String::isNotBlank).toMutableSet()
            } else {
                patches.filter(GamePatch::defaultEnabled).map(GamePatch::name).toMutableSet()
            }
        val resolution = ini["render_resolution"] ?: "native"
        val fps = ini["engine_fps"] ?: "60"
        // Resolution and frame-rate patches come from the render_resolution and engine_fps
        // settings, never from the stored list. With no settings, "native" and "60" apply.
        selected.removeAll { it.startsWith("Resolution Patch") || it.startsWith("Frame Rate Patch") }
        // Only the first patch whose resolution equals the setting is added; if none matches, no
        // resolution patch stays selected.
        patches.firstOrNull { it.resolution == resolution }?.let { selected += it.name }
        patches.firstOrNull { it.fps == fps }?.let { selected += it.name }
        // A non-native resolution always drops the texture fix. With native resolution it is
        // forced on only when no list is stored yet; otherwise the stored choice stands.
        if (resolution != "native") {
            selected -= TEXTURE
        } else if (!ini.containsKey(selectionKey) && patches.any { it.name == TEXTURE }) {
            selected += TEXTURE
        }
        // Drops stored names that no longer exist in the catalog.
        return selected intersect patches.map(GamePatch::name).toSet()
    }

    /**
     * Returns only the keys to change, which the caller merges into the settings;
     * restart_unconfirmed is reset to "0" on every toggle.
     */
    fun toggle(ini: Map<String, String>, patch: GamePatch, enabled: Boolean): Map<String, String> {
        require(patch in patches)
        val selected = selected(ini).toMutableSet()
        val result = mutableMapOf<String, String>()
        if (enabled) selected += patch.name else selected -= patch.name
        // Resolution patches are exclusive: enabling one removes the others and the texture fix.
        // Disabling one resets render_resolution to "native", which selected then maps back to a
        // resolution patch if one matches.
        patch.resolution?.let {
            selected.removeAll { existing -> existing.startsWith("Resolution Patch") && existing != patch.name }
            if (enabled) selected -= TEXTURE
            result["render_resolution"] = if (enabled) it else "native"
        }
        patch.fps?.let {
            selected.removeAll { existing -> existing.startsWith("Frame Rate Patch") && existing != patch.name }
            result["engine_fps"] = if (enabled) it else "60"
        }
        // Mirror of the rule above: enabling the texture fix clears every resolution patch and
        // forces native resolution.
        if (patch.name == TEXTURE && enabled) {
            selected.removeAll { it.startsWith("Resolution Patch") }
            result["render_resolution"] = "native"
        }
        result["restart_unconfirmed"] = "0"
        // Joined in catalog order rather than selection order, so the same selection always
        // produces the same string.
        result[selectionKey] = patches.filter { it.name in selected }.joinToString(";") { it.name }
        return result
    }

    fun toggleAll(
        ini: Map<String, String>,
        group: List<GamePatch>,
        enabled: Boolean,
    ): Map<String, String> {
        // No render_resolution or engine_fps is written here, so any resolution or frame-rate
        // patches in group are replaced from those settings on the next selected call.
        require(group.isNotEmpty() && group.all { it in patches })
        val selected = selected(ini).toMutableSet()
        group.forEach { if (enabled) selected += it.name else selected -= it.name }
        return mapOf(
            "restart_unconfirmed" to "0",
            selectionKey to patches.filter { it.name in selected }.joinToString(";") { it.name },
        )
    }

    companion object {
        private const val TEXTURE = "Bug Fix - Texture Corruption Fix"
        private val SKIP_VIDEO_PATCHES = setOf("Skip Intro", "Skip Any Video With X Button")
        /**
         * Maps each supported title ID to the APP_VER values for which a patch list is accepted.
         */
        private val versions =
            mapOf(
                "CUSA01623" to setOf("01.02"),
                "CUSA01715" to setOf("01.02"),
                "CUSA01720" to setOf("01.02"),
                "CUSA01740" to setOf("01.00", "01.02"),
                "CUSA01708" to setOf("01.00"),
                "CUSA01022" to setOf("01.00", "01.03"),
            )

        /**
         * Checks run in order: a missing game folder, a missing eboot.bin or unreadable param.sfo,
         * a rejected update, missing TITLE_ID or APP_VER, an unknown title, then an unsupported
         * version. Each raises its own CatalogProblem.
         */
        @JvmStatic
        @Throws(IOException::class, PatchCatalogException::class, ParserConfigurationException::class, SAXException::class)
        fun load(
            game: File?,
            update: File?,
            open: (String) -> InputStream,
        ): PatchCatalog {
            if (game == null) throw PatchCatalogException(CatalogProblem.NO_GAME)
            if (!File(game, "eboot.bin").isFile)
                throw PatchCatalogException(CatalogProblem.INVALID_GAME)
            val base =
                GameSfo.read(File(game, "sce_sys/param.sfo"))
                    ?: throw PatchCatalogException(CatalogProblem.INVALID_GAME)
            val metadata =
                update?.let {
                    val sfo = GameSfo.read(File(it, "sce_sys/param.sfo"))
                    // The update is rejected if it lacks eboot.bin, has no readable param.sfo, has
                    // a different TITLE_ID, or shares or nests inside the game folder by canonical
                    // path, in either direction.
                    if (
                        !File(it, "eboot.bin").isFile ||
                            sfo == null ||
                            sfo["TITLE_ID"] != base["TITLE_ID"] ||
                            game.canonicalFile == it.canonicalFile ||
                            game.canonicalFile.toPath().startsWith(it.canonicalFile.toPath()) ||
                            it.canonicalFile.toPath().startsWith(game.canonicalFile.toPath())
                    ) {
                        throw PatchCatalogException(CatalogProblem.INVALID_UPDATE)
                    }
                    sfo
                } ?: base
            val titleId = metadata["TITLE_ID"] ?: throw PatchCatalogException(CatalogProblem.INVALID_GAME)
            val appVersion = metadata["APP_VER"] ?: throw PatchCatalogException(CatalogProblem.INVALID_GAME)
            if (titleId !in versions) throw PatchCatalogException(CatalogProblem.UNSUPPORTED)
            if (appVersion !in versions.getValue(titleId))
                throw PatchCatalogException(CatalogProblem.VERSION)
            // use closes the stream even when parse throws.
            return open("God_of_War_III_Remastered_$titleId.xml").use {
                parse(it, titleId, appVersion)
            }
        }

        @JvmStatic
        @Throws(IOException::class, PatchCatalogException::class, ParserConfigurationException::class, SAXException::class)
        fun load(
            game: File?,
            update: File?,
            assets: AssetManager,
        ): PatchCatalog = load(game, update) { assets.open(it) }

        /**
         * getElementsByTagName matches all descendants, not only direct children, and an absent
         * attribute reads as an empty string.
         */
        private fun readLines(meta: Element) =
            meta.getElementsByTagName("Line").let { lines ->
                List(lines.length) { index ->
                    val line = lines.item(index) as Element
                    PatchLine(
                        line.getAttribute("Type"),
                        line.getAttribute("Address"),
                        line.getAttribute("Value"),
                        line.getAttribute("At"),
                        line.getAttribute("Target"),
                        line.getAttribute("Pattern"),
                    )
                }
            }

        private fun readTargets(meta: Element) =
            meta.getElementsByTagName("Target").let { targets ->
                List(targets.length) { index ->
                    val target = targets.item(index) as Element
                    // Ref is a presence flag: any Ref attribute, even an empty one, gives true.
                    PatchTarget(
                        target.getAttribute("Name"),
                        target.getAttribute("Line"),
                        target.getAttribute("At"),
                        target.hasAttribute("Ref"),
                        target.getAttribute("Tail"),
                        target.getAttribute("Pattern"),
                    )
                }
            }

        @Throws(IOException::class, ParserConfigurationException::class, SAXException::class)
        fun parse(
            input: InputStream,
            title: String,
            version: String,
        ): PatchCatalog {
            val root =
                DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder()
                    .parse(input)
                    .documentElement
            // Throws IllegalArgumentException unless the file has exactly one ID element whose
            // trimmed text equals the requested title.
            require(
                root.getElementsByTagName("ID").let {
                    it.length == 1 && it.item(0).textContent.trim() == title
                }
            )
            val patches =
                root.getElementsByTagName("Metadata").let { nodes ->
                    List(nodes.length) { nodes.item(it) as Element }
                }.filter {
                    it.getAttribute("AppVer") == version &&
                        it.getAttribute("AppElf") == "eboot.bin"
                }.map {
                    // An explicit AlwaysOn attribute wins; "true" in any letter case turns it on.
                    // When it is absent, only the startup black-screen fix counts as always on.
                    val alwaysOn =
                        it
                            .getAttribute("AlwaysOn")
                            .ifEmpty { (it.getAttribute("Name") == "Bug Fix - Startup Black Screen").toString() }
                            .toBoolean()
                    // A patch is enabled by default when isEnabled is true or it is always on.
                    GamePatch(
                        it.getAttribute("Name"),
                        it.getAttribute("Note"),
                        it.getAttribute("Author"),
                        it.getAttribute("Validation"),
                        it.getAttribute("isEnabled").toBoolean() || alwaysOn,
                        it.getAttribute("AppVer"),
                        it.getAttribute("AppElf").ifEmpty { "eboot.bin" },
                        readLines(it),
                        readTargets(it),
                    )
                }
            // Names must be unique, because selections and settings refer to patches only by name.
            require(patches.map(GamePatch::name).distinct().size == patches.size)
            return PatchCatalog(title, version, patches)
        }
    }
}

/** The typed catalog rendered as the engine's patch-config text (consumed by `nativeCompile`). */
fun PatchCatalog.toNativeInput(): String {
    val s = StringBuilder()
    for (p in patches) {
        s.append("P ").append(nfield(p.name)).append('\n')
        // Backslashes are escaped before newlines so the backslashes added for line breaks are not
        // doubled; a note "a\b" plus a line break becomes "a\\b\n".
        s.append("N ").append(nfield(p.note.replace("\\", "\\\\").replace("\n", "\\n"))).append('\n')
        s.append("V ").append(nfield(p.appVersion)).append('\n')
        s.append("E ").append(nfield(p.appElf)).append('\n')
        for (t in p.targets) {
            // A T record has six fields, with ref written as 1 or 0.
            s.append("T ").append(nfield(t.name)).append(' ').append(nfield(t.line)).append(' ')
                .append(nfield(t.at)).append(' ').append(if (t.ref) "1" else "0").append(' ')
                .append(nfield(t.tail)).append(' ').append(nfield(t.pattern)).append('\n')
        }
        for (l in p.lines) {
            s.append("L ").append(nfield(l.type)).append(' ').append(nfield(l.address)).append(' ')
                .append(nfield(l.value)).append(' ').append(nfield(l.at)).append(' ')
                .append(nfield(l.target)).append(' ').append(nfield(l.pattern)).append('\n')
        }
    }
    return s.toString()
}

// Empty fields are written as "-" so every line keeps its field count.
private fun nfield(s: String): String {
    // Surrounding whitespace is dropped, so a value of only spaces is written as "-".
    val v = s.trim()
    return if (v.isEmpty()) "-" else v
}
