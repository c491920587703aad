/*
 * Exercises the Settings tab and its pad-mapping screen, checking each change against dmc.ini,
 * GamePrefs, the started activity or the latest toast. Most tests go through openSettings(), which
 * stores a game folder, opens the tab by its nav label and waits until the game-folder row reads
 * valid. saveWritesOnlyWhatTheCatalogAllows calls settingsSaveAction directly, with a catalog
 * loaded from a game folder, to test the write rules without the screen. The pad-mapping test
 * builds PadMappingActivity by itself and feeds it key and motion events, then reads the mapping
 * back from the raw preferences.
 */
package com.welvelix.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.runtime.mutableStateOf
import com.welvelix.android.core.settings.GamePrefs
import com.welvelix.android.core.settings.Gow3Settings
import com.welvelix.android.data.Gow3Data
import com.welvelix.android.data.model.GameIdentity
import com.welvelix.android.data.model.GameIdentityState
import com.welvelix.android.data.session.LosslessDllManager
import com.welvelix.android.feature.settings.PadMappingActivity
import com.welvelix.android.feature.settings.settingsSaveAction
import com.welvelix.android.testing.Ui
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTabTest {
    /**
     * A fresh folder for each test, deleted afterwards by JUnit.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Looked up on each access, so it is always the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * A Compose state written outside composition queues work on the static main-thread
     * AndroidUiDispatcher; if the test ends before the looper runs it, the reset looper drops the
     * message and that dispatcher stays stuck for every later test in the JVM.
     */
    @After fun drainMainLooper() = Ui.idle()

    /**
     * The launcher with a stored game folder, on the Settings tab once the game identity is loaded.
     * Its dropdown menus are open popups, hence Ui.launcher().
     */
    private fun openSettings(): MainActivity {
        GamePrefs(app).setGameDir(Ui.makeGame(tmp.newFolder("game")).path)
        val activity = Ui.launcher().get()
        Ui.idle()
        // The nav item's text includes the gear prefix, so the exact string must include it too.
        Ui.click(activity, "⚙ " + activity.getString(R.string.nav_settings))
        // The row's text begins with the folder label and the valid text; the condition below uses
        // startsWith because more text follows them.
        val validRow = activity.getString(R.string.game_folder_label) + " " + activity.getString(R.string.storage_valid)
        Ui.waitUntil("game identity") { Ui.texts(activity).any { it.startsWith(validRow) } }
        return activity
    }

    /**
     * True only when a shown text equals the resource string exactly.
     */
    private fun Activity.has(res: Int) = getString(res) in Ui.texts(this)

    @Test
    fun categoryTabsShowTheirEntries() {
        val a = openSettings()
        assertTrue(a.has(R.string.storage_section_title))
        // The storage row's text ends with the stored folder path; the !! fails the test if no
        // folder is stored.
        assertTrue(Ui.texts(a).any { it.endsWith(GamePrefs(app).gameDir()!!) })
        assertTrue(a.has(R.string.language_setting))
        assertTrue(a.has(R.string.lossless_row_title))
        // The pad-mapping entry is not on the first category; it appears only under Controls.
        assertFalse(a.has(R.string.pad_mapping_title))

        Ui.click(a, a.getString(R.string.game_folder_label))
        // Tapping the folder row requests a permission, so the shadow records a requested
        // permission.
        assertNotNull(shadowOf(a).lastRequestedPermission)

        Ui.click(a, a.getString(R.string.param_category_controls))
        assertTrue(a.has(R.string.pad_mapping_title))
        assertTrue(a.has(R.string.param_vibration))
        // Switching category replaces the entries: the storage section is gone under Controls.
        assertFalse(a.has(R.string.storage_section_title))
        Ui.click(a, a.getString(R.string.pad_mapping_custom))
        // The custom mapping entry starts PadMappingActivity.
        assertEquals(PadMappingActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)

        Ui.click(a, a.getString(R.string.param_category_audio))
        // Audio has no entries, so the empty-category text shows.
        assertTrue(a.has(R.string.settings_no_settings))
    }

    @Test
    fun parameterChangeLandsInDmcIni() {
        val a = openSettings()
        Ui.click(a, a.getString(R.string.param_category_graphics))
        // The first ⓘ on the Graphics page opens the render patch description, and OK closes it.
        Ui.click(a, "ⓘ")
        assertTrue(a.has(R.string.param_desc_render_patch))
        Ui.click(a, a.getString(R.string.dialog_ok))
        assertFalse(a.has(R.string.param_desc_render_patch))
        // The dropdown's label is the current value, two spaces and ▾; 720p is the value this
        // fresh install shows.
        Ui.click(a, a.getString(R.string.param_option_720p) + "  ▾")
        Ui.click(a, a.getString(R.string.param_option_1080p))
        val ini = Gow3Settings.read(Gow3Data.config(a))
        assertEquals("1080p", ini["render_resolution"])
        // A change made on this page sets restart_unconfirmed to 0 as well as writing the value.
        assertEquals("0", ini["restart_unconfirmed"])
        // The dropdown label follows the saved value.
        assertTrue(a.getString(R.string.param_option_1080p) + "  ▾" in Ui.texts(a))
    }

    @Test
    fun saveWritesOnlyWhatTheCatalogAllows() {
        val game = Ui.makeGame(tmp.newFolder("game")).path
        // The cast fails the test if the built game folder does not load as Ready.
        val catalog = (GameIdentity.load(game, null, app.assets::open) as GameIdentityState.Ready).catalog
        val ini = Gow3Data.config(app)
        // The state the save action updates after a write succeeds.
        val values = mutableStateOf(emptyMap<String, String>())
        // The shipped file text, kept so the next assertions can check that rejected saves change
        // nothing.
        val shipped = ini.readText()
        // No catalog: the patch-backed settings are disabled; with one, only listed keys and values pass.
        settingsSaveAction(null, app, "failed", values)("render_resolution", "1080p")
        settingsSaveAction(catalog, app, "failed", values)("fps_limit", "45")
        settingsSaveAction(catalog, app, "failed", values)("no_such_key", "1")
        // The file is unchanged: none of the three calls above wrote to it.
        assertEquals(shipped, ini.readText())

        settingsSaveAction(catalog, app, "failed", values)("sharpen", "1")
        // sharpen=1 is allowed by the catalog and is written.
        assertEquals("1", Gow3Settings.read(ini)["sharpen"])
        // This direct save adds no restart_unconfirmed key, unlike the page change above.
        assertFalse("restart_unconfirmed" in Gow3Settings.read(ini))
        // A successful write also puts the value into the shared state.
        assertEquals("1", values.value["sharpen"])

        // A write that cannot land toasts the message and leaves the values alone.
        ini.delete(); ini.mkdirs()
        // With dmc.ini replaced by a directory, the write cannot land; the failure text passed in
        // becomes the toast, and the state keeps sharpen at 1.
        settingsSaveAction(catalog, app, "failed", values)("vsync", "0")
        assertEquals("failed", ShadowToast.getTextOfLatestToast())
        assertEquals("1", values.value["sharpen"])
    }

    @Test
    fun importsLosslessDllAndRefusesAnotherName() {
        val a = openSettings()
        // Before any import, the row shows the missing text.
        assertTrue(a.has(R.string.lossless_row_missing))
        // Answers the import button's request with a file Uri; the request code must be the one
        // LosslessDllManager defines.
        fun pick(file: File) {
            Ui.click(a, a.getString(R.string.lossless_row_import))
            val started = shadowOf(a).peekNextStartedActivityForResult()
            assertEquals(LosslessDllManager.REQUEST_LOSSLESS_DLL, started.requestCode)
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            Ui.idle()
        }
        // The place the import copies to.
        val target = Gow3Data.lossless(a)

        pick(File(tmp.newFolder("other"), "Other.dll").apply { writeBytes(byteArrayOf(1, 2)) })
        // A file with any other name is refused; the toast names both the expected and the given
        // file names, and nothing is copied.
        assertEquals(a.getString(R.string.lossless_wrong_file_fmt, "Lossless.dll", "Other.dll"), ShadowToast.getTextOfLatestToast())
        assertFalse(target.exists())

        // The content is arbitrary; only the file name decides acceptance, and the bytes are
        // compared after the copy.
        val dll = File(tmp.newFolder("ls"), "Lossless.dll").apply { writeBytes(byteArrayOf(77, 90, 3, 4)) }
        pick(dll)
        assertEquals(a.getString(R.string.frame_gen_import_done), ShadowToast.getTextOfLatestToast())
        // The copy is byte-for-byte equal to the picked file, and the row then shows installed.
        assertArrayEquals(dll.readBytes(), target.readBytes())
        assertTrue(a.has(R.string.lossless_row_installed))
    }

    @Test
    fun padMappingStoresCapturedButtonAndAxisAndRestoreClears() {
        // Built by itself, without the launcher.
        val a = Robolectric.buildActivity(PadMappingActivity::class.java).setup().get()
        // Clicks the text view with that text or, when it has no listener, its parent view; the !!
        // fails the test if no such text is shown.
        fun tap(res: Int) {
            val view = textView(a.window.decorView, a.getString(res))!!
            (if (view.hasOnClickListeners()) view else view.parent as View).performClick()
            Ui.idle()
        }
        // One timestamp serves as both down time and event time for both synthetic events.
        val now = SystemClock.uptimeMillis()

        tap(R.string.pad_button_cross)
        // After choosing cross, a gamepad key-down with scan code 305 is captured and stored as
        // scan:305.
        a.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, 0, 0, 1, 305, 0, InputDevice.SOURCE_GAMEPAD))
        tap(R.string.pad_button_l2)
        val coords = MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_LTRIGGER, 1f) }
        val props = MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_UNKNOWN }
        // After choosing L2, a joystick move with the left-trigger axis at 1 is stored as
        // axis:17:+, 17 being the value of MotionEvent.AXIS_LTRIGGER.
        a.dispatchGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, arrayOf(props), arrayOf(coords), 0, 0, 1f, 1f, 1, 0, InputDevice.SOURCE_JOYSTICK, 0))
        val raw = GamePrefs(app).raw
        // The whole mapping is stored as one JSON string with version 1, keyed by input and mapped
        // to the pad button.
        assertEquals("""{"version":1,"map":{"scan:305":"cross","axis:17:+":"l2"}}""", raw.getString(GamePrefs.KEY_PAD_MAPPING, null))

        tap(R.string.pad_mapping_restore)
        // Restore removes the preference key entirely, rather than writing an empty map, and
        // toasts the restored text.
        assertNull(raw.getString(GamePrefs.KEY_PAD_MAPPING, null))
        assertEquals(a.getString(R.string.pad_mapping_restored), ShadowToast.getTextOfLatestToast())
        tap(R.string.pad_mapping_done)
        // The done button finishes the activity.
        assertTrue(a.isFinishing)
    }

    /**
     * Depth-first search in child index order: the first TextView whose text equals the argument
     * wins, and null is returned if none does.
     */
    private fun textView(v: View, text: String): TextView? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { textView(v.getChildAt(it), text) }
        else -> null
    }
}
