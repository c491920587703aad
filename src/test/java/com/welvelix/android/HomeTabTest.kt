/*
 * Drives the launcher's Home tab under Robolectric and checks what each control writes to dmc.ini
 * or which activity it starts. Each test stores a game folder built inside a temporary folder,
 * then opens MainActivity through home(), whose waitUntil condition is the game's title string
 * among the shown texts. Switches are found by walking the Compose semantics nodes in order from a
 * label, and their click actions are invoked directly. ini() reads the settings file again after
 * each action, so the assertions see what that action wrote.
 */
package com.welvelix.android

import android.Manifest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import com.welvelix.android.core.settings.GamePrefs
import com.welvelix.android.core.settings.Gow3Settings
import com.welvelix.android.data.Gow3Data
import com.welvelix.android.data.PatchCatalog
import com.welvelix.android.data.model.MobilePresets
import com.welvelix.android.game.GameActivity
import com.welvelix.android.testing.Ui
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The Home tab's jobs, driven through MainActivity, with their dmc.ini results read back. */
@RunWith(RobolectricTestRunner::class)
class HomeTabTest {
    /**
     * JUnit makes a fresh folder before each test and deletes it afterwards, so game folders from
     * one test never reach the next.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * A getter rather than a stored value, so each access asks Robolectric for the current test's
     * application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The dmc.ini key that holds the semicolon-separated patch selection for title CUSA01623 at
     * version 01.02, the title and version the identity card shows for the default game folder.
     */
    private val selectionKey = "patches_CUSA01623_01_02"

    /**
     * Reads the file on every call instead of keeping a map, so each assertion sees the latest
     * write.
     */
    private fun ini() = Gow3Settings.read(Gow3Data.config(app))

    /** MainActivity on Home with a stored game folder, once the identity card shows the game. */
    private fun home(game: File = Ui.makeGame(tmp.newFolder("game"))): ActivityController<MainActivity> {
        // Stored before the launcher is built, so MainActivity opens on the launcher and not on
        // the first-run screen that MainActivityTest shows without a folder.
        GamePrefs(app).setGameDir(game.path)
        val controller = Ui.launcher()
        // Tests that read the card or press its buttons rely on this condition holding before
        // home() returns.
        Ui.waitUntil("identity") { app.getString(R.string.title_god_of_war_iii) in Ui.texts(controller.get()) }
        return controller
    }

    /**
     * Lets loads still running on Dispatchers.IO land before the test ends: a result handed to
     * Compose's main dispatcher after Robolectric clears the looper is lost, and the shared
     * dispatcher then runs nothing in the next test.
     */
    @After
    fun settle() = Ui.settle()

    /** The first switch after the node showing [label], in tree order. */
    private fun switchAfter(activity: MainActivity, label: String): SemanticsNode {
        // If no node shows the label, indexOfFirst gives -1 and drop throws, so a missing label
        // fails the test instead of matching a switch elsewhere on the screen.
        val nodes = Ui.nodes(activity)
        // The label node itself is kept in the search, so a node that is both labelled and
        // toggleable is returned.
        return nodes.drop(nodes.indexOfFirst { Ui.textOf(it) == label })
            .first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
    }

    private fun toggle(activity: MainActivity, label: String) {
        // The click action is invoked directly instead of through touch input; the !! fails the
        // test if the node has no action.
        switchAfter(activity, label).config[SemanticsActions.OnClick].action!!.invoke()
        Ui.idle()
    }

    @Test
    fun identityCardShowsTheGameAndAProblemOpensStorageSettings() {
        val activity = home().get()
        val texts = Ui.texts(activity)
        // The card must show both the title id and the version, formatted as "VER 01.02".
        assertTrue(texts.toString(), "CUSA01623" in texts && "VER 01.02" in texts)
        // 20 is the patch count the card formats into its text; the Mods tab tests expect the same
        // count for this game.
        assertTrue(texts.toString(), app.getString(R.string.home_identity_patches_loaded_fmt, 20) in texts)

        // A game_dir change reloads the card: an unknown title is unsupported.
        GamePrefs(app).setGameDir(Ui.makeGame(tmp.newFolder("other"), titleId = "CUSA99999").path)
        // The stored folder changes while the activity runs, with no relaunch; an unknown title id
        // gives the unsupported problem text.
        Ui.waitUntil("problem") { app.getString(R.string.home_problem_unsupported) in Ui.texts(activity) }
        assertTrue(app.getString(R.string.home_identity_problem_title) in Ui.texts(activity))

        // The problem card's storage button must bring up the storage section, checked by that
        // section's title.
        Ui.click(activity, app.getString(R.string.home_identity_open_storage))
        assertTrue(Ui.texts(activity).toString(), app.getString(R.string.storage_section_title) in Ui.texts(activity))
    }

    @Test
    fun launchStartsGameActivityWithTheLaunchAction() {
        // The read permission is granted up front, as in the next test, so the game folder is the
        // only difference between the two launch cases.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val activity = home().get()
        Ui.click(activity, app.getString(R.string.launch_button))
        val started = shadowOf(activity).nextStartedActivity
        // Both the target class and the "action" extra must match, so a launch with any other
        // action fails.
        assertEquals(GameActivity::class.java.name, started.component?.className)
        assertEquals("launch", started.getStringExtra("action"))
    }

    @Test
    fun launchWithNoGameFolderStartsNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val game = Ui.makeGame(tmp.newFolder("game"))
        val activity = home(game).get()
        // The folder stops being a game while the card still shows it: MainActivity starts nothing.
        File(game, "eboot.bin").delete()
        // The card still shows the game, but eboot.bin is gone, so the click must start nothing.
        Ui.click(activity, app.getString(R.string.launch_button))
        assertNull(shadowOf(activity).nextStartedActivity)

        // No folder stored: the card fails, and LAUNCH only tells why.
        GamePrefs(app).setGameDir("")
        // The waitUntil condition is the no-game problem text, so the click below runs against the
        // failed card.
        Ui.waitUntil("no game") { app.getString(R.string.home_problem_no_game) in Ui.texts(activity) }
        Ui.click(activity, app.getString(R.string.launch_button))
        // With no folder, the click only shows the same no-game text as a toast.
        assertEquals(app.getString(R.string.home_problem_no_game), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun presetWritesItsResolutionAndEffectPatches() {
        val activity = home().get()
        // The 720p preset writes render_resolution, sets restart_unconfirmed to 0, and replaces
        // the selection with the resolution patch, the startup fix and all six effect patches, in
        // the order asserted below.
        Ui.click(activity, "720p")
        val ini = ini()
        assertEquals("720p", ini["render_resolution"])
        assertEquals("0", ini["restart_unconfirmed"])
        assertEquals(
            "Resolution Patch - 720p;Bug Fix - Startup Black Screen;Disable SSAO;Disable Motion Blur;" +
                "Disable Depth of Field;Disable Bloom;Disable Soft Particles;Disable Dynamic Shadows",
            ini[selectionKey],
        )
        // After the preset is chosen, its mobile_preset_balanced label is among the shown texts.
        assertTrue(app.getString(R.string.mobile_preset_balanced) in Ui.texts(activity))
    }

    @Test
    fun presetIsNotOfferedWhenTheCatalogLacksWhatItNeeds() {
        // Every shipped catalog has every entry, so the rule is checked on catalogs parsed from XML.
        fun catalog(vararg names: String) = PatchCatalog.parse(
            ("<Patch><ID>CUSA01623</ID>" + names.joinToString("") {
                "<Metadata AppVer=\"01.02\" AppElf=\"eboot.bin\" Name=\"$it\"/>"
            } + "</Patch>").byteInputStream(),
            "CUSA01623", "01.02",
        )
        // The six effect patches; the second assertion drops the first of them and expects no
        // preset, so every one is required.
        val effects = arrayOf("Disable SSAO", "Disable Motion Blur", "Disable Depth of Field", "Disable Bloom",
            "Disable Soft Particles", "Disable Dynamic Shadows")
        // Only the resolutions the catalog patches are offered.
        assertEquals(listOf("480p", "720p"),
            MobilePresets.available(catalog(*effects, "Resolution Patch - 480p", "Resolution Patch - 720p"))
                .map { it.resolution })
        // One effect patch missing: no preset at all.
        assertEquals(emptyList<Any>(),
            MobilePresets.available(catalog(*effects.drop(1).toTypedArray(), "Resolution Patch - 720p")))
    }

    @Test
    fun driverPickerListsADriverFolderAndWritesGpuDriver() {
        // Drivers are folders under filesDir/drivers; driver.lib names the library file inside the
        // same folder.
        val drivers = File(app.filesDir, "drivers")
        File(drivers, "turnip").apply {
            mkdirs()
            File(this, "driver.lib").writeText("libvulkan_turnip.so\n")
            File(this, "libvulkan_turnip.so").writeBytes(ByteArray(4))
            File(this, "meta.json").writeText("""{"name":"Turnip","driverVersion":"24.1","author":"Mesa"}""")
        }
        // Its library is missing: not offered.
        File(drivers, "broken").apply { mkdirs(); File(this, "driver.lib").writeText("libvulkan_gone.so") }
        // Both driver folders exist before launch, so the picker lists them on its first opening.
        val activity = home().get()

        // The system-driver card opens the picker sheet; the folder whose library file is missing
        // must not appear in any text.
        Ui.click(activity, app.getString(R.string.driver_card_system))
        assertTrue(Ui.texts(activity).toString(), app.getString(R.string.driver_sheet_title) in Ui.texts(activity))
        assertFalse(Ui.texts(activity).any { "broken" in it })
        Ui.click(activity, "Turnip")
        // The folder name "turnip" is written to gpu_driver, not the "Turnip" display name from
        // meta.json.
        assertEquals("turnip", ini()["gpu_driver"])
        assertEquals(app.getString(R.string.driver_pick_selected_fmt, "Turnip"), ShadowToast.getTextOfLatestToast())

        // The card now shows the picked driver's name and version from meta.json, joined by two
        // spaces, a dot and two spaces; choosing the system entry from it writes auto.
        Ui.click(activity, "Turnip  ·  24.1")
        Ui.click(activity, app.getString(R.string.driver_card_system))
        assertEquals("auto", ini()["gpu_driver"])

        Ui.click(activity, app.getString(R.string.driver_card_system))
        // The sheet's manage entry leads to the driver manager, which must list the same driver.
        Ui.click(activity, app.getString(R.string.driver_sheet_manage))
        assertTrue(Ui.texts(activity).toString(), app.getString(R.string.driver_manager_title) in Ui.texts(activity))
        Ui.waitUntil("driver manager list") { Ui.texts(activity).any { it.startsWith("Turnip") } }
    }

    @Test
    fun fpsLimitOffersNoRateAboveEngineFps() {
        // Written before launch: with engine_fps at 120, the fps-limit menu offers 30, 120 and
        // unlimited but not 240.
        Gow3Settings.update(Gow3Data.config(app), mapOf("engine_fps" to "120"))
        val activity = home().get()
        // Clicking the current value, 60, opens the option menu.
        Ui.click(activity, app.getString(R.string.param_option_60))
        val texts = Ui.texts(activity)
        for (shown in listOf(R.string.param_option_30, R.string.param_option_120, R.string.param_option_unlimited)) {
            assertTrue(texts.toString(), app.getString(shown) in texts)
        }
        assertFalse(texts.toString(), app.getString(R.string.param_option_240) in texts)
        Ui.click(activity, app.getString(R.string.param_option_120))
        // The chosen rate is written to fps_limit as a plain number.
        assertEquals("120", ini()["fps_limit"])
    }

    @Test
    fun skipAnimationsSwitchesBothSkipPatches() {
        val activity = home().get()
        val label = app.getString(R.string.param_skip_animations)
        // A single switch adds two patches, Skip Intro and the X-button video skip.
        toggle(activity, label)
        // A fresh install: the shipped 720p and the startup fix stay, and no frame-rate patch comes in.
        assertEquals("Resolution Patch - 720p;Skip Intro;Skip Any Video With X Button;Bug Fix - Startup Black Screen",
            ini()[selectionKey])
        // The write also sets restart_unconfirmed to 0.
        assertEquals("0", ini()["restart_unconfirmed"])
        // The switch must report On after the write.
        assertEquals(ToggleableState.On, switchAfter(activity, label).config[SemanticsProperties.ToggleableState])

        // Switching off removes both skip patches and leaves the resolution patch and the startup
        // fix.
        toggle(activity, label)
        assertEquals("Resolution Patch - 720p;Bug Fix - Startup Black Screen", ini()[selectionKey])

        // Its ⓘ explains it.
        val nodes = Ui.nodes(activity)
        // The ⓘ used is the first one after the label, so it belongs to this row; invoking its
        // click action shows the description.
        nodes.drop(nodes.indexOfFirst { Ui.textOf(it) == label }).first { Ui.textOf(it) == "ⓘ" }
            .config[SemanticsActions.OnClick].action!!.invoke()
        Ui.idle()
        assertTrue(app.getString(R.string.param_desc_skip_animations) in Ui.texts(activity))
    }

    @Test
    fun frameGenerationNeedsLosslessDllAndWritesFramegenEnabled() {
        val game = Ui.makeGame(tmp.newFolder("game"))
        val controller = home(game)
        val activity = controller.get()
        val label = app.getString(R.string.frame_gen_title)
        // With no DLL next to the game folder, the card shows the needs-dll text and the switch
        // carries the Disabled semantics.
        assertTrue(Ui.texts(activity).contains(app.getString(R.string.frame_gen_needs_dll)))
        assertTrue(SemanticsProperties.Disabled in switchAfter(activity, label).config)

        // Lossless.dll beside the game folder counts once the screen resumes.
        File(game.parentFile, "Lossless.dll").writeBytes(ByteArray(4))
        // The file appears while the screen is resumed, so pause then resume is what makes the
        // card check again.
        controller.pause().resume()
        Ui.idle()
        assertFalse(SemanticsProperties.Disabled in switchAfter(activity, label).config)
        toggle(activity, label)
        val ini = ini()
        // Turning it on writes enabled 1 together with multiplier 2 and flow scale 0.8.
        assertEquals("1", ini["framegen_enabled"])
        assertEquals("2", ini["framegen_multiplier"])
        assertEquals("0.8", ini["framegen_flow_scale"])
        // The card's text changes to the on message.
        assertTrue(Ui.texts(activity).toString(), app.getString(R.string.frame_gen_toggle_on) in Ui.texts(activity))
    }
}
