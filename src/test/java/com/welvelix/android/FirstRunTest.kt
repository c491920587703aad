/*
 * Robolectric tests of MainActivity from a clean start: choosing folders through the folder dialog
 * and the tree document picker, recognising a game from files Ui.makeGame writes, the problems
 * shown for wrong or mismatched folders, the storage permission request, the tab layout at two
 * screen sizes and the language switch. Identity loads finish off the main thread, so tests poll
 * with await, and settle in @After keeps a late result from reaching the next test.
 */
package com.welvelix.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.provider.DocumentsContract
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.welvelix.android.core.settings.GamePrefs
import com.welvelix.android.core.settings.LanguageManager
import com.welvelix.android.testing.Ui
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** First run, game and update folders, game identity, launcher tabs, language. */
@RunWith(RobolectricTestRunner::class)
class FirstRunTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /** Shared storage as Environment reports it; "primary:X" tree ids map onto it. */
    private val storage get() = Environment.getExternalStorageDirectory()

    /**
     * Without this grant, tapping a folder card requests storage permission instead of showing the
     * folder dialog, as the denied-permission test relies on.
     */
    private fun grantStorage() = shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)

    private fun start(): Activity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Ui.idle() }

    /** Lets a load still on its way back to the main thread land, so it cannot stall the next test. */
    @After
    fun settle() = Ui.settle()

    /** Ui.waitUntil with a longer bound: identity loads land from Dispatchers.IO on a busy two-core machine. */
    private fun await(what: String, done: () -> Boolean) {
        // Runs the main looper between checks so results posted from background threads are
        // delivered; the 10 ms sleep keeps the loop from spinning, and after 30 s it fails naming
        // what it waited for.
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) { Ui.idle(); if (done()) return; Thread.sleep(10) }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * Matches by substring, since the resource text may sit inside a longer label.
     */
    private fun shows(activity: Activity, res: Int) = activity.getString(res).let { s -> Ui.texts(activity).any { it.contains(s) } }

    /** Taps [card], presses the folder dialog's button and answers the picker with [dir] as a tree Uri (null: cancel). */
    private fun pick(activity: Activity, card: Int, dir: File?, expectedCode: Int) {
        Ui.click(activity, activity.getString(card))
        // Depth-first search for the first TextView with a click listener in the dialog's view
        // tree, taken as the dialog's button.
        fun button(v: View): View? = if (v is TextView && v.hasOnClickListeners()) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { button(g.getChildAt(it)) } }
        button(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView)!!.performClick()
        // peek leaves the request queued; it is answered below with RESULT_CANCELED when dir is
        // null, else RESULT_OK and the tree Uri.
        val started = shadowOf(activity).peekNextStartedActivityForResult()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.intent.action)
        assertEquals(expectedCode, started.requestCode)
        // The document id is the folder's path relative to shared storage after primary:, e.g.
        // storage/Games gives primary:Games.
        val tree = dir?.let { DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:" + it.relativeTo(storage).path) }
        shadowOf(activity).receiveResult(started.intent, if (dir == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, Intent().setData(tree))
        Ui.idle()
    }

    /** The Confirm button's state as the user meets it (its semantic click action runs even when disabled). */
    private fun confirmEnabled(activity: Activity) =
        SemanticsProperties.Disabled !in clickable(activity, activity.getString(R.string.first_run_confirm)).config

    private fun clickable(activity: Activity, text: String): SemanticsNode {
        var node = Ui.find(activity, text)!!
        // Climbs from the text node to the nearest ancestor with a click action, since the text
        // node itself may not carry one; no such ancestor throws on parent!!.
        while (SemanticsActions.OnClick !in node.config) node = node.parent!!
        return node
    }

    /**
     * The game folder picker is answered under request code 1001; the update folder uses 1007.
     */
    private fun pickGame(activity: Activity, dir: File?) = pick(activity, R.string.first_run_game_folder, dir, 1001)

    @Test
    fun firstRunDescendsIntoTheSerialFolderRecognisesTheGameAndConfirmOpensTheLauncher() {
        grantStorage()
        val parent = File(storage, "Games")
        val game = Ui.makeGame(File(parent, "CUSA01623"), "CUSA01623", "01.02")
        val activity = start()
        // The parent Games is picked, yet the stored folder must be its CUSA01623 subfolder, where
        // makeGame put the game.
        pickGame(activity, parent)
        assertEquals(game.path, GamePrefs(app).gameDir())
        await("identity badges") { Ui.texts(activity).any { it.contains("TITLE CUSA01623 VER 01.02") } }
        assertTrue(confirmEnabled(activity))
        Ui.click(activity, activity.getString(R.string.first_run_confirm))
        // After Confirm the tabs' Settings item is shown and the first-run title is gone.
        val texts = Ui.texts(activity)
        assertTrue(texts.toString(), texts.any { it.endsWith(activity.getString(R.string.nav_settings)) })
        assertTrue(texts.toString(), activity.getString(R.string.first_run_title) !in texts)
    }

    @Test
    fun wrongGameFoldersShowTheirProblemAndKeepConfirmLocked() {
        grantStorage()
        val activity = start()
        // A cancelled game pick asks again.
        pickGame(activity, null)
        val again = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(again.isShowing)
        again.dismiss()
        // No eboot.bin at the top nor in a serial folder: refused with a dialog, nothing stored.
        pickGame(activity, File(storage, "Empty").apply { mkdirs() })
        assertEquals(activity.getString(R.string.not_a_game_folder), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertEquals(null, GamePrefs(app).gameDir())

        // A game of another serial is reported as unsupported and the right serial at 01.00 as a
        // version problem; Confirm stays disabled after both.
        pickGame(activity, Ui.makeGame(File(storage, "Other"), "CUSA99999", "01.00"))
        await("unsupported") { shows(activity, R.string.home_problem_unsupported) }
        pickGame(activity, Ui.makeGame(File(storage, "Old"), "CUSA01623", "01.00"))
        await("version") { shows(activity, R.string.home_problem_version) }
        assertFalse(confirmEnabled(activity))
    }

    @Test
    fun anUpdateFolderOfAnotherTitleIsRefused() {
        grantStorage()
        val activity = start()
        pickGame(activity, Ui.makeGame(File(storage, "Base"), "CUSA01623", "01.02"))
        // Waiting until Confirm unlocks shows the base game was accepted, so the later lock comes
        // from the update folder alone.
        await("game ready") { confirmEnabled(activity) }
        val update = Ui.makeGame(File(storage, "Patch"), "CUSA01740", "01.02")
        pick(activity, R.string.first_run_update_folder, update, 1007)
        // The update folder is stored although its serial differs; the problem is shown on screen
        // instead.
        assertEquals(update.path, GamePrefs(app).updateDir())
        await("invalid update") { shows(activity, R.string.home_problem_invalid_update) }
        assertFalse(confirmEnabled(activity))
    }

    @Test
    fun deniedStoragePermissionShowsTheExplanation() {
        val activity = start()
        Ui.click(activity, activity.getString(R.string.first_run_game_folder))
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1002, request.requestCode)
        assertTrue(Manifest.permission.READ_EXTERNAL_STORAGE in request.requestedPermissions)
        // Both results are denials, which must bring up the explanation dialog rather than the
        // folder picker.
        activity.onRequestPermissionsResult(1002, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        Ui.idle()
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(activity.getString(R.string.storage_permission_title), dialog.title)
        assertEquals(activity.getString(R.string.storage_permission_message), dialog.message)
    }

    @Test
    fun tabsUseABottomBarWhenNarrowAndASideRailWhenWideAndHomeOpensStorageSettings() {
        // Version 01.00 gives Home an identity problem whose action opens the storage settings.
        GamePrefs(app).setGameDir(Ui.makeGame(File(storage, "Old"), "CUSA01623", "01.00").path)
        fun navBounds(activity: Activity) = listOf("⌂ " + activity.getString(R.string.nav_home), "ⓘ " + activity.getString(R.string.nav_about)).map {
            Ui.find(activity, it)!!.boundsInRoot
        }
        val narrow = start()
        // Same top with Home left of About means a bottom bar.
        navBounds(narrow).let { (home, about) -> assertTrue("$home $about", home.top == about.top && home.left < about.left) }
        await("home problem") { shows(narrow, R.string.home_identity_open_storage) }
        Ui.click(narrow, narrow.getString(R.string.home_identity_open_storage))
        assertTrue(shows(narrow, R.string.storage_section_title))

        // New qualifiers reach only activities started afterwards, so a second activity is built;
        // there the same left with Home above About means a side rail.
        RuntimeEnvironment.setQualifiers("w700dp-h400dp")
        val wide = start()
        navBounds(wide).let { (home, about) -> assertTrue("$home $about", home.left == about.left && home.top < about.top) }
    }

    @Test
    fun choosingChineseRecreatesTheLauncherInChinese() {
        GamePrefs(app).setGameDir(Ui.makeGame(File(storage, "Game"), "CUSA01623", "01.02").path)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        Ui.idle()
        Ui.click(activity, "⚙ " + activity.getString(R.string.nav_settings))
        // An open DropdownMenu's popup asks for a frame on every frame, so Ui.idle() would not return
        // while it is open: the menu is stepped a bounded number of looper tasks; choosing closes it.
        clickable(activity, activity.getString(R.string.language_follow_system)).config[SemanticsActions.OnClick].action!!()
        repeat(100) { shadowOf(Looper.getMainLooper()).runOneTask() }
        clickable(activity, "中文").config[SemanticsActions.OnClick].action!!()
        Ui.idle()
        // The choice is stored as zh, and the controller now holds a new activity instance, which
        // shows the launcher was recreated.
        assertEquals("zh", LanguageManager.read(app))
        val recreated = controller.get()
        assertTrue(recreated !== activity)
        val texts = Ui.texts(recreated)
        assertTrue(texts.toString(), "⚙ 设置" in texts)
        // Joining the texts catches the English label even inside a longer string.
        assertTrue(texts.toString(), "Settings" !in texts.joinToString())
    }
}
