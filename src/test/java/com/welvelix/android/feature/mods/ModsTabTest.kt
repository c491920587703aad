/*
 * Drives the Mods tab: the patch list for the stored game, its grouped switches, and what each
 * switch writes to dmc.ini. openMods() stores a game folder, builds MainActivity, opens the tab by
 * its ☰ label, and waits until the loading text is gone. flip() invokes one switch's click action,
 * waits until that switch has changed state and the saved text shows, then reads dmc.ini and
 * asserts that restart_unconfirmed is 0. The tests check the selection key and the values derived
 * from it, render_resolution and engine_fps, along with which switches remain on.
 */
package com.welvelix.android.feature.mods

import android.app.Activity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import com.welvelix.android.MainActivity
import com.welvelix.android.R
import com.welvelix.android.core.settings.GamePrefs
import com.welvelix.android.core.settings.Gow3Settings
import com.welvelix.android.testing.Ui
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class ModsTabTest {
    /**
     * A fresh folder for each test, deleted afterwards by JUnit.
     */
    @get:Rule val tmp = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read by its path under filesDir, so a test can write it before the launcher starts.
     */
    private val dmcIni get() = File(app.filesDir, "gow3data/dmc.ini")
    /**
     * The dmc.ini key holding the semicolon-separated patch selection for CUSA01623 at 01.02.
     */
    private val key = "patches_CUSA01623_01_02"

    /** Stores a hand-made game folder, starts the launcher and opens the Mods tab by its nav item. */
    private fun openMods(titleId: String = "CUSA01623"): Activity {
        // The title id can be changed so that a test can build an unsupported game.
        GamePrefs(app).setGameDir(Ui.makeGame(tmp.newFolder("game"), titleId).path)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Ui.idle()
        // The nav item's text is the ☰ prefix followed by the Mods label.
        Ui.click(activity, "☰ " + activity.getString(R.string.nav_mods))
        // The catalog counts as loaded once the loading text is no longer shown.
        Ui.waitUntil("catalog") { activity.getString(R.string.mods_loading) !in Ui.texts(activity) }
        return activity
    }

    /**
     * Unlike a search after a label, this matches the label on the toggleable node itself; first
     * throws if no switch carries that name.
     */
    private fun switchOf(activity: Activity, name: String) = Ui.nodes(activity).first {
        Ui.textOf(it) == name && it.config.getOrNull(SemanticsProperties.ToggleableState) != null
    }

    private fun isOn(activity: Activity, name: String) =
        switchOf(activity, name).config[SemanticsProperties.ToggleableState] == ToggleableState.On

    /** Flips one patch switch and waits for the saved selection to come back to the screen. */
    private fun flip(activity: Activity, name: String): Map<String, String> {
        // The state before the click, so the wait below can tell when the saved state has come
        // back.
        val was = isOn(activity, name)
        switchOf(activity, name).config[SemanticsActions.OnClick].action!!.invoke()
        // Both conditions are required: the switch's new state and the saved text, so the file is
        // read only after the save.
        Ui.waitUntil("save of $name") {
            isOn(activity, name) != was && activity.getString(R.string.mods_saved) in Ui.texts(activity)
        }
        // Every save sets restart_unconfirmed to 0, even when the file held 1 before.
        return Gow3Settings.read(dmcIni).also { assertEquals(it.toString(), "0", it["restart_unconfirmed"]) }
    }

    /**
     * The selection as a set, so order does not matter; getValue throws if the key is missing.
     */
    private fun selection(ini: Map<String, String>) = ini.getValue(key).split(';').toSet()

    @Test
    fun listShowsEachGroupWithItsCatalogEntries() {
        val activity = openMods()
        val texts = Ui.texts(activity)
        assertTrue(texts.toString(), "CUSA01623 · 01.02" in texts)
        // A fresh install: the shipped dmc.ini's 720p (what Settings shows) and the startup fix.
        assertEquals("720p", Gow3Settings.read(dmcIni)["render_resolution"])
        // mods_count is formatted with 20 patches and 2 selected, the shipped 720p and the startup
        // fix.
        assertTrue(texts.toString(), activity.getString(R.string.mods_count, 20, 2) in texts)
        // Exactly two texts are the exclusive marker.
        assertEquals(texts.toString(), 2, texts.count { it == activity.getString(R.string.mods_exclusive) })
        // Each of the 20 entries shows the pending sample text.
        assertEquals(texts.toString(), 20, texts.count { it == activity.getString(R.string.mods_pending_sample) })
        // Each group heading is paired with two of its entries; the first and last resolutions are
        // shown as pixel sizes, not by patch name.
        val groups = listOf(
            R.string.mods_group_resolution to listOf("854×480", "3840×2160"),
            R.string.mods_group_fps to listOf("Frame Rate Patch - 120 FPS", "Frame Rate Patch - 240 FPS"),
            R.string.mods_group_video to listOf("Skip Intro", "Skip Any Video With X Button"),
            R.string.mods_group_fixes to listOf("Bug Fix - Texture Corruption Fix", "Bug Fix - Startup Black Screen"),
            R.string.mods_group_effects to listOf("Disable SSAO", "Disable Dynamic Shadows"),
        )
        // The index of each heading, plus texts.size as the end of the last group; a missing
        // heading gives -1 and fails the range check below.
        val headings = groups.map { texts.indexOf(activity.getString(it.first)) } + texts.size
        groups.forEachIndexed { i, (_, entries) ->
            assertTrue(texts.toString(), headings[i] in 0 until headings[i + 1])
            // Every entry must lie between its heading and the next heading, so it falls in the
            // right group.
            for (entry in entries) assertTrue(entry, texts.indexOf(entry) in headings[i]..headings[i + 1])
        }
        // The shipped 720p is on and the texture fix is off.
        assertTrue(isOn(activity, "1280×720"))
        assertFalse(isOn(activity, "Bug Fix - Texture Corruption Fix"))
    }

    @Test
    fun resolutionPatchesAreExclusiveWithEachOtherAndTheTextureFix() {
        dmcIni.parentFile!!.mkdirs()
        // A file written before launch: flips must keep vsync=1 and bring restart_unconfirmed from
        // 1 down to 0.
        dmcIni.writeText("vsync=1\nrestart_unconfirmed=1\n")
        val activity = openMods()

        var ini = flip(activity, "854×480")
        // 480p replaces the shipped 720p, and render_resolution follows.
        assertEquals("480p", ini["render_resolution"])
        assertEquals("1", ini["vsync"])
        assertTrue(ini.toString(), "Resolution Patch - 480p" in selection(ini))
        // The texture fix stays out of the selection while a resolution patch is on.
        assertFalse(ini.toString(), "Bug Fix - Texture Corruption Fix" in selection(ini))

        ini = flip(activity, "1280×720")
        assertEquals("720p", ini["render_resolution"])
        assertFalse(ini.toString(), "Resolution Patch - 480p" in selection(ini))
        // Turning 720p on turns 480p off, both in the file and on screen.
        assertFalse(isOn(activity, "854×480"))
        assertTrue(isOn(activity, "1280×720"))

        ini = flip(activity, "Bug Fix - Texture Corruption Fix")
        // The texture fix removes the resolution patch and sets render_resolution to native.
        assertEquals("native", ini["render_resolution"])
        assertFalse(ini.toString(), "Resolution Patch - 720p" in selection(ini))
        assertTrue(isOn(activity, "Bug Fix - Texture Corruption Fix"))
        assertFalse(isOn(activity, "1280×720"))

        // 720p is turned on again, which turns off the texture fix, and then off, so no resolution
        // patch remains.
        flip(activity, "1280×720")
        ini = flip(activity, "1280×720")
        // With no resolution patch selected, the resolution is native.
        assertEquals("native", ini["render_resolution"])
        assertFalse(ini.toString(), "Resolution Patch - 720p" in selection(ini))
        assertFalse(isOn(activity, "1280×720"))
    }

    @Test
    fun oneFrameRatePatchAtATimeWritesEngineFps() {
        val activity = openMods()
        // Turning a frame-rate patch on writes its rate to engine_fps.
        assertEquals("120", flip(activity, "Frame Rate Patch - 120 FPS")["engine_fps"])
        val ini = flip(activity, "Frame Rate Patch - 240 FPS")
        assertEquals("240", ini["engine_fps"])
        // 240 replaces 120; only one frame-rate patch can be on at a time.
        assertFalse(ini.toString(), "Frame Rate Patch - 120 FPS" in selection(ini))
        assertFalse(isOn(activity, "Frame Rate Patch - 120 FPS"))
        // Turning the last frame-rate patch off writes 60.
        assertEquals("60", flip(activity, "Frame Rate Patch - 240 FPS")["engine_fps"])
    }

    @Test
    fun otherSwitchesWriteOnlyTheSelection() {
        val activity = openMods()
        // The file as it stands before any flip.
        val before = Gow3Settings.read(dmcIni)
        val ini = flip(activity, "Skip Intro")
        // Combined with the next line, this means the file had neither the selection key nor
        // restart_unconfirmed before, and the flip added just those two keys.
        assertEquals(before.keys + setOf(key, "restart_unconfirmed"), ini.keys)
        // Every other key keeps its value.
        assertEquals(before, ini - key - "restart_unconfirmed")
        // The new patch goes between the resolution patch and the startup fix in the saved order.
        assertEquals("Resolution Patch - 720p;Skip Intro;Bug Fix - Startup Black Screen", ini[key])
        assertTrue(isOn(activity, "Skip Intro"))
        // The selected count goes from 2 to 3.
        assertTrue(activity.getString(R.string.mods_count, 20, 3) in Ui.texts(activity))
    }

    @Test
    fun unsupportedGameShowsItsProblemAndRetryReloads() {
        val activity = openMods(titleId = "CUSA99999")
        val texts = Ui.texts(activity)
        // An unsupported title shows the unavailable and unsupported texts and a retry button.
        for (text in listOf(R.string.mods_unavailable, R.string.mods_unsupported, R.string.mods_retry)) {
            assertTrue(texts.toString(), activity.getString(text) in texts)
        }
        // Rebuilds the stored folder with the default title, so it becomes supported with no
        // change to the stored path.
        Ui.makeGame(File(GamePrefs(app).gameDir()!!))
        Ui.click(activity, activity.getString(R.string.mods_retry))
        // Retry reloads in the running activity; the full count of 20 with 2 selected shows the
        // catalog came back.
        Ui.waitUntil("reloaded catalog") { activity.getString(R.string.mods_count, 20, 2) in Ui.texts(activity) }
    }
}
