/*
 * Robolectric tests that drive the launcher's About tab through Compose semantics nodes. Each test
 * writes files under the app's gow3data folder, opens the tab with a stored game folder, clicks
 * buttons by label and position, and answers the document pickers or intents the activity starts
 * by hand. Results are read back from toasts, the clipboard, started intents and files on disk, so
 * the request codes and the order of buttons sharing a label are what tie the tests to the screen.
 */
package com.welvelix.android

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import com.welvelix.android.core.settings.GamePrefs
import com.welvelix.android.data.model.ProjectRepo
import com.welvelix.android.testing.Ui
import com.welvelix.stubs.ReleaseServer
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/** The About tab's links, save export/import, log export/share, update check and contact. */
@RunWith(RobolectricTestRunner::class)
class AboutTabTest {
    @get:Rule val tmp = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()
    private val data get() = File(app.filesDir, "gow3data")
    private val save get() = File(data, "user/savedata/1/CUSA01623/SAVE0/data.bin")

    /** The launcher with a stored game folder (its param.sfo names the save folder), on the About tab. */
    private fun aboutTab(): MainActivity {
        // The game folder is stored before the activity is built, so the launcher opens with its
        // nav items present to click.
        GamePrefs(app).setGameDir(Ui.makeGame(tmp.newFolder("game")).path)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The nav item shows "ⓘ About"; Home's own note mentions About too, so match the item's end.
        clickNth(activity, 0) { it.endsWith(" " + activity.getString(R.string.nav_about)) }
        return activity
    }

    /** Clicks the [n]th button labelled [text] (Export and Open appear on more than one card). */
    private fun clickNth(activity: Activity, text: String, n: Int) = clickNth(activity, n) { it == text }

    private fun clickNth(activity: Activity, n: Int, match: (String) -> Boolean) {
        // Keeps only nodes whose text matches and that carry a click action, so a label repeated
        // in plain text is not counted; n picks among them in the order Ui.nodes gives, and an n
        // past the end throws.
        val node = Ui.nodes(activity).filter { match(Ui.textOf(it)) && it.config.getOrNull(SemanticsActions.OnClick) != null }[n]
        // The semantics action is invoked directly instead of a touch; Ui.idle() then lets the
        // resulting main-looper work run before the caller looks at state.
        node.config[SemanticsActions.OnClick].action?.invoke()
        Ui.idle()
    }

    /** Answers the document picker the click started with [file], after checking its action and code. */
    private fun answerPicker(activity: Activity, action: String, code: Int, file: File): Intent {
        // nextStartedActivityForResult takes the pending request off the queue, so each click's
        // picker is answered once.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        assertEquals(code, started.requestCode)
        val uri = Uri.fromFile(file)
        // Robolectric writes a file:// Uri through a ParcelFileDescriptor that Java 17 will not open
        // without --add-opens, so the document's bytes go to the file directly.
        shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
        // Delivering RESULT_OK with the file's Uri as data hands the activity the chosen document
        // as if the user had picked it.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The picker's intent is returned so a caller can check its extras, such as the suggested
        // file name.
        return started.intent
    }

    private fun waitForToast(text: String) = try {
        // On timeout the message gets the latest toast appended, so a wrong toast shows in the
        // failure instead of a bare timeout.
        Ui.waitUntil("toast \"$text\"") { ShadowToast.getTextOfLatestToast() == text }
    } catch (e: AssertionError) {
        throw AssertionError("${e.message}; latest toast: ${ShadowToast.getTextOfLatestToast()}")
    }

    @Test
    fun projectAndContactLinksOpenAndQqFallsBackToTheClipboard() {
        val activity = aboutTab()
        val open = activity.getString(R.string.github_open)
        // Open buttons 0 and 1 belong to the project and issues links in that order; each must
        // start ACTION_VIEW with the matching URL.
        for ((n, url) in listOf(ProjectRepo.URL, ProjectRepo.ISSUES_URL).withIndex()) {
            clickNth(activity, open, n)
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(url, started.dataString)
        }
        clickNth(activity, activity.getString(R.string.contact_open), 3) // Telegram
        assertEquals("https://t.me/sample_channel", shadowOf(activity).nextStartedActivity.dataString)

        // No app takes the QQ deep link: the group number is copied and a toast says so.
        shadowOf(app).checkActivities(true)
        clickNth(activity, activity.getString(R.string.contact_open), 2) // QQ
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("123456789", clip.getItemAt(0).text.toString())
        assertEquals(activity.getString(R.string.contact_qq_not_installed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun savesExportThenImportRoundTripAndLeaveABackup() {
        save.parentFile!!.mkdirs()
        // The save holds "old" when exported; the later import must bring that text back.
        save.writeText("old")
        val activity = aboutTab()
        val zip = tmp.newFile("saves.zip")

        clickNth(activity, activity.getString(R.string.save_export), 0)
        val export = answerPicker(activity, Intent.ACTION_CREATE_DOCUMENT, 1004, zip)
        // The suggested name must end in an eight-digit and a six-digit group before .zip.
        assertTrue(export.getStringExtra(Intent.EXTRA_TITLE)!!, export.getStringExtra(Intent.EXTRA_TITLE)!!.matches(Regex("""DMC4SE-Saves-\d{8}-\d{6}\.zip""")))
        waitForToast(activity.getString(R.string.save_exported_fmt, "saves.zip"))
        // Entries keep the path below user/savedata, placed under savedata/ in the archive.
        ZipFile(zip).use { assertTrue(it.getEntry("savedata/1/CUSA01623/SAVE0/data.bin") != null) }

        // Changing the save after export makes the restored data and the backup tell apart.
        save.writeText("new")
        Ui.click(activity, activity.getString(R.string.save_import))
        answerPicker(activity, Intent.ACTION_OPEN_DOCUMENT, 1005, zip)
        val backups = File(data, "user/savedata_backups")
        // Two toasts in all, export then import, mark the import as done; if there is not exactly
        // one backup folder the latest toast becomes the failure message.
        Ui.waitUntil("import") { ShadowToast.shownToastCount() == 2 }
        val backup = backups.listFiles()?.singleOrNull() ?: throw AssertionError(ShadowToast.getTextOfLatestToast())
        assertEquals(activity.getString(R.string.save_imported_with_backup_fmt, backup.name), ShadowToast.getTextOfLatestToast())
        assertTrue(backup.name, backup.name.matches(Regex("""\d{8}-\d{6}""")))
        // Import restores the archived "old", while the backup folder named in the toast keeps the
        // "new" it replaced.
        assertEquals("old", save.readText())
        assertEquals("new", File(backup, "1/CUSA01623/SAVE0/data.bin").readText())
    }

    @Test
    fun aSaveZipForAnotherTitleIsRefused() {
        save.parentFile!!.mkdirs()
        save.writeText("mine")
        val activity = aboutTab()
        val zip = tmp.newFile("other.zip")
        ZipOutputStream(zip.outputStream()).use {
            // The only entry names serial CUSA99999, not the game's CUSA01623, so the archive must
            // be refused.
            it.putNextEntry(ZipEntry("savedata/1/CUSA99999/SAVE0/data.bin"))
            it.write("theirs".toByteArray())
        }

        Ui.click(activity, activity.getString(R.string.save_import))
        answerPicker(activity, Intent.ACTION_OPEN_DOCUMENT, 1005, zip)
        // The refusal toast names the offending entry and the serial the game expects.
        waitForToast(activity.getString(R.string.save_archive_title_fmt, "savedata/1/CUSA99999/SAVE0/data.bin", "CUSA01623"))
        assertEquals("mine", save.readText())
        // No backup folder at all shows the title check runs before anything is backed up or
        // overwritten.
        assertFalse(File(data, "user/savedata_backups").exists())
    }

    @Test
    fun logExportHoldsTheLogAndIniWithoutCredentialsAndShareFiresAChooser() {
        File(data, "logs").mkdirs()
        File(data, "logs/android-game.log").writeText("frame 1 ok\n")
        File(data, "dmc.ini").writeText("resolution=1080\npassword=hunter2\n")
        val activity = aboutTab()
        val zip = tmp.newFile("logs.zip")

        // Index 1 because the save card's Export button comes first.
        clickNth(activity, activity.getString(R.string.log_export), 1)
        answerPicker(activity, Intent.ACTION_CREATE_DOCUMENT, 1006, zip)
        waitForToast(activity.getString(R.string.log_exported_fmt, "logs.zip"))
        ZipFile(zip).use { z ->
            val text = { name: String -> z.getInputStream(z.getEntry(name)).reader().readText() }
            assertEquals("frame 1 ok\n", text("logs/android-game.log"))
            assertTrue(text("dmc.ini").contains("resolution=1080"))
            // The ini keeps its ordinary keys but loses the password line in the export.
            assertFalse(text("dmc.ini").contains("password="))
            assertTrue(z.getEntry("report.txt") != null && z.getEntry("logcat.txt") != null)
        }

        Ui.click(activity, activity.getString(R.string.log_share))
        // The share toast is awaited first so the chooser has been started before it is read.
        waitForToast(activity.getString(R.string.log_shared))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The wrapped ACTION_SEND must carry a read grant and a content Uri from the app's file
        // provider, so the receiving app can open the file through that grant.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.welvelix.android.fileprovider", uri.authority)
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF) // Conscrypt's EC parameters break the JDK's own TLS the stand-in uses
    fun updateCheckShowsWhatTheReleaseServerServes() {
        val root = tmp.newFolder("releases")
        // The folder tree under root gives ReleaseServer its releases: one tag, v2.0.0-android1,
        // holding a launcher.apk.
        File(root, "${ProjectRepo.OWNER}/${ProjectRepo.NAME}/v2.0.0-android1").mkdirs()
        File(root, "${ProjectRepo.OWNER}/${ProjectRepo.NAME}/v2.0.0-android1/launcher.apk").writeText("apk")
        ReleaseServer(root).start().use { server ->
            server.useAsHttpsProxy()
            val activity = aboutTab()
            fun check(expected: String) {
                Ui.click(activity, activity.getString(R.string.update_check_action))
                Ui.waitUntil("\"$expected\"") { expected in Ui.texts(activity) }
            }
            // A release: the installed "1.0-dmc4se" is no release tag, so the two cannot be compared.
            check(activity.getString(R.string.update_check_not_comparable_installed_fmt, "1.0-dmc4se"))
            // The checks share one activity and run in order: after rateLimit(1) the next check
            // must show the rate-limit message, and after the latest-release path answers 200 with
            // JSON that has a name but no tag, the check must report a bad response.
            server.rateLimit(1)
            check(activity.getString(R.string.update_check_failed_rate_limit))
            server.answer("/repos/${ProjectRepo.OWNER}/${ProjectRepo.NAME}/releases/latest", 200, """{"name":"no tag"}""")
            check(activity.getString(R.string.update_check_failed_response))
        }
    }
}
