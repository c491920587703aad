/*
 * Exercises the driver manager card in the Settings tab's Driver category: listing drivers
 * installed under filesDir/drivers, deleting them, importing a ZIP through the document picker,
 * and downloading a release asset from a ReleaseServer that serves files from a temporary folder.
 * openDriverCard() stores a game folder, builds MainActivity, keeps its controller in launcher so
 * that tearDown can destroy it, and opens the Driver category. openDownloads() first starts the
 * server and stores its base URL as the driver proxy preference, then opens the release source.
 * Results are read back from dmc.ini's gpu_driver, the driver folders, GamePrefs and the latest
 * toast, and the import and download tests also check that no driver-import- or driver-download-
 * file is left in cacheDir.
 */
package com.welvelix.android.feature.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import com.welvelix.android.MainActivity
import com.welvelix.android.R
import com.welvelix.android.core.settings.GamePrefs
import com.welvelix.android.core.settings.Gow3Settings
import com.welvelix.android.data.Gow3Data
import com.welvelix.android.testing.Ui
import com.welvelix.stubs.ReleaseServer
import org.junit.After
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random

/** Settings › Driver (DriverManagerCard) in the running launcher, the release server a local stand-in. */
@RunWith(RobolectricTestRunner::class)
class DriverManagerTest {
    /**
     * A fresh folder for each test, deleted afterwards by JUnit.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Read once, when JUnit creates the instance for a test method.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val drivers get() = File(app.filesDir, "drivers")
    /**
     * Null unless a test opens the downloads; the ?. in tearDown then skips closing.
     */
    private var server: ReleaseServer? = null
    /**
     * Set by openDriverCard so tearDown can end the activity through its lifecycle.
     */
    private var launcher: ActivityController<MainActivity>? = null

    /** Ends the activity and lets its last IO results land: a main-thread post dropped between tests stalls Compose's dispatcher. */
    @After fun tearDown() {
        server?.close()
        // pause, stop and destroy are called in lifecycle order on the controller.
        launcher?.pause()?.stop()?.destroy()
        Ui.settle()
    }

    @Test
    fun listsDriversAndDeleteResetsTheSelectedOne() {
        // alpha has meta.json, its library and driver.lib, so it is a complete install.
        installed("alpha", """{"name":"Alpha","driverVersion":"1.0","author":"Mesa","libraryName":"liba.so"}""", "liba.so")
        // beta has only meta.json, with no library or driver.lib, and is listed with the invalid
        // text.
        installed("beta", """{"name":"Beta"}""", null)
        // alpha is the selected driver before launch.
        Gow3Settings.update(Gow3Data.config(app), mapOf("gpu_driver" to "alpha"))
        val activity = openDriverCard()
        Ui.waitUntil("drivers listed") { Ui.find(activity, "Beta") != null }
        val texts = Ui.texts(activity)
        // Each row shows name and version, the selected driver carries ✓, and the author and
        // library come from alpha's meta.json.
        for (shown in listOf("Alpha  ·  1.0", "✓", "Author: Mesa", "Library: liba.so", activity.getString(R.string.driver_manager_invalid))) {
            assertTrue("$shown in $texts", shown in texts)
        }

        // A driver that is not selected: the INI stays as it is, the row still goes.
        clickAfter(activity, "Beta", activity.getString(R.string.driver_manager_delete))
        // The second click confirms in the dialog: the button after the "Delete the driver" text
        // has the same label as the row's button.
        clickAfter(activity, "Delete the driver", activity.getString(R.string.driver_manager_delete))
        Ui.waitUntil("Beta gone") { Ui.find(activity, "Beta") == null }
        assertFalse(File(drivers, "beta").exists())
        // Deleting a driver that is not selected leaves gpu_driver at alpha.
        assertEquals("alpha", Gow3Settings.read(Gow3Data.config(app))["gpu_driver"])
        assertEquals(activity.getString(R.string.driver_manager_deleted_fmt, "Beta"), ShadowToast.getTextOfLatestToast())

        clickAfter(activity, "Alpha", activity.getString(R.string.driver_manager_delete))
        clickAfter(activity, "Delete the driver", activity.getString(R.string.driver_manager_delete))
        Ui.waitUntil("Alpha gone") { Ui.find(activity, "Alpha") == null }
        assertFalse(File(drivers, "alpha").exists())
        // Deleting the selected driver resets gpu_driver to auto, toasts the fallback text, and
        // lists the stock system driver.
        assertEquals("auto", Gow3Settings.read(Gow3Data.config(app))["gpu_driver"])
        assertEquals(activity.getString(R.string.driver_manager_deleted_fallback_fmt, "Alpha"), ShadowToast.getTextOfLatestToast())
        assertTrue(Ui.texts(activity).toString(), "System driver (stock)" in Ui.texts(activity))
    }

    @Test
    fun importedZipIsInstalledAndListed() {
        val activity = openDriverCard()
        // The ZIP's meta names the driver Turnip with version 24.1 and a library file name.
        pick(activity, driverZip("""{"name":"Turnip","driverVersion":"24.1","libraryName":"libvulkan_freedreno.so"}"""))
        Ui.waitUntil("import listed") { Ui.find(activity, "Turnip  ·  24.1") != null }
        // The folder is named after meta.json's name, not the picked file's name, and driver.lib
        // holds libraryName followed by a newline.
        assertEquals("libvulkan_freedreno.so\n", File(drivers, "Turnip/driver.lib").readText())
        assertTrue(File(drivers, "Turnip/libvulkan_freedreno.so").isFile)
        assertTrue("Library: libvulkan_freedreno.so" in Ui.texts(activity))
        assertEquals(activity.getString(R.string.driver_dl_done_fmt, "Turnip"), ShadowToast.getTextOfLatestToast())
        // The import leaves no driver-import- file in cacheDir.
        assertTrue(app.cacheDir.list().orEmpty().none { it.startsWith("driver-import-") })
    }

    @Test
    fun badZipImportShowsItsTextAndLeavesNothing() {
        val activity = openDriverCard()
        // Bytes that are not a ZIP.
        pick(activity, "not a zip".toByteArray())
        Ui.waitUntil("failure toast") { ShadowToast.getTextOfLatestToast() != null }
        // The failure is shown as the install-failed toast.
        assertEquals(activity.getString(R.string.driver_dl_failed_install), ShadowToast.getTextOfLatestToast())
        // No driver folder is left; only names starting with a dot may remain.
        assertTrue(drivers.list().orEmpty().none { !it.startsWith(".") })
        // The failed import also leaves no driver-import- file behind.
        assertTrue(app.cacheDir.list().orEmpty().toList().toString(), app.cacheDir.list().orEmpty().none { it.startsWith("driver-import-") })
    }

    @Test
    fun downloadedReleaseAssetIsInstalledAndMarked() {
        val activity = openDownloads(driverZip("""{"name":"Turnip","driverVersion":"25.0","libraryName":"libvulkan_freedreno.so"}"""))
        // The Download button is the first one after the turnip.zip row.
        clickAfter(activity, "turnip.zip", activity.getString(R.string.driver_dl_download))
        Ui.waitUntil("download installed") { Ui.find(activity, "Turnip  ·  25.0") != null }
        assertEquals("libvulkan_freedreno.so\n", File(drivers, "Turnip/driver.lib").readText())
        assertEquals(activity.getString(R.string.driver_dl_done_fmt, "Turnip"), ShadowToast.getTextOfLatestToast())
        // The recorded URL is the server's base URL followed by the owner and repository,
        // releases/download, tag v25 and the asset name.
        assertEquals(setOf(server!!.baseUrl() + "sample-dev/DMC4SE-PC/releases/download/v25/turnip.zip"),
            GamePrefs(app).downloadedDriverUrls())
        // The row is then marked as downloaded.
        assertTrue(Ui.texts(activity).toString(), Ui.texts(activity).any { it.endsWith("·  downloaded") })
        // The download's cache file is gone after the install.
        assertTrue(app.cacheDir.list().orEmpty().none { it.startsWith("driver-download-") })
    }

    @Test
    fun releaseListFailuresShowTheirTextAndRetry() {
        // The server is rate-limited before the list is fetched, so the first fetch shows the
        // rate-limit text.
        val activity = openDownloads(driverZip("""{"name":"Turnip"}"""), rateLimited = true)
        Ui.waitUntil("rate limit text") { Ui.find(activity, activity.getString(R.string.driver_dl_failed_rate_limit)) != null }

        server!!.reset()
        // After reset, the releases path answers 500 with an empty JSON body; retry shows the HTTP
        // text formatted with 500.
        server!!.answer("/repos/sample-dev/DMC4SE-PC/releases", 500, "{}")
        Ui.click(activity, activity.getString(R.string.driver_dl_retry))
        Ui.waitUntil("HTTP text") { Ui.find(activity, activity.getString(R.string.driver_dl_failed_http_fmt, 500)) != null }

        server!!.reset()
        // A second reset removes that answer, so retry lists the release.
        Ui.click(activity, activity.getString(R.string.driver_dl_retry))
        Ui.waitUntil("release listed") { Ui.find(activity, "turnip.zip") != null }
    }

    @Test
    fun cancelStopsTheDownload() {
        // The library entry is 40,000 seeded random bytes, the same on every run.
        val activity = openDownloads(driverZip("""{"name":"Turnip"}""", Random(6).nextBytes(40_000)))
        // Throttled so that bytes are still arriving when cancel is pressed.
        server!!.throttle(2_000)
        clickAfter(activity, "turnip.zip", activity.getString(R.string.driver_dl_download))
        // Lists cacheDir again on each call, so each wait below sees the current files.
        val partial = { app.cacheDir.listFiles().orEmpty().filter { it.name.startsWith("driver-download-") } }
        // Cancel is pressed only once a partial file has content.
        Ui.waitUntil("bytes arriving") { partial().any { it.length() > 0 } }
        Ui.click(activity, activity.getString(R.string.driver_dl_cancel))
        // Cancelling deletes the partial file.
        Ui.waitUntil("partial zip removed") { partial().isEmpty() }
        val texts = Ui.texts(activity)
        assertTrue(texts.toString(), activity.getString(R.string.driver_dl_close) in texts)
        // The dialog shows its close button and no downloading text.
        assertTrue(texts.toString(), texts.none { it.startsWith("Downloading") })
        assertFalse(File(drivers, "Turnip").exists())
        // Nothing is installed and no URL is recorded as downloaded.
        assertTrue(GamePrefs(app).downloadedDriverUrls().isEmpty())
    }

    /** The launcher with a game folder, on Settings › Driver. */
    private fun openDriverCard(): Activity {
        GamePrefs(app).setGameDir(Ui.makeGame(tmp.newFolder("game")).path)
        // The controller is kept in launcher before get(), so tearDown can end this activity.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { launcher = it }.get()
        Ui.click(activity, "⚙ " + activity.getString(R.string.nav_settings))
        val driverTab = activity.getString(R.string.param_category_driver)
        // The waitUntil condition is the Driver category label among the shown texts, so the tab
        // is only clicked once it is there.
        Ui.waitUntil("settings tab") { driverTab in Ui.texts(activity) }
        Ui.click(activity, driverTab)
        Ui.waitUntil("driver card") { activity.getString(R.string.driver_manager_title) in Ui.texts(activity) }
        return activity
    }

    /** The stand-in serving [zip] as release v25's turnip.zip, the mirror prefix set to it, the source opened. */
    private fun openDownloads(zip: ByteArray, rateLimited: Boolean = false): Activity {
        // turnip.zip is placed under the owner, repository and tag v25 folders inside the new
        // releases folder that the server is given below.
        File(tmp.newFolder("releases"), "sample-dev/DMC4SE-PC/v25").apply { mkdirs() }.resolve("turnip.zip").writeBytes(zip)
        server = ReleaseServer(File(tmp.root, "releases")).start()
        // Int.MAX_VALUE is passed to rateLimit before any request is made.
        if (rateLimited) server!!.rateLimit(Int.MAX_VALUE)
        // Stored before the launcher starts, so the release source uses the server's base URL.
        GamePrefs(app).setDriverProxyRaw(server!!.baseUrl())
        val activity = openDriverCard()
        Ui.click(activity, activity.getString(R.string.driver_manager_download))
        Ui.waitUntil("sources") { Ui.find(activity, "Launcher releases") != null }
        Ui.click(activity, "Launcher releases")
        // When rate-limited, no release ever lists, so the caller waits for the error text
        // instead.
        if (!rateLimited) Ui.waitUntil("release listed") { Ui.find(activity, "turnip.zip") != null }
        return activity
    }

    /** Answers the Import picker with a file:// Uri holding [bytes]. */
    private fun pick(activity: Activity, bytes: ByteArray) {
        Ui.click(activity, activity.getString(R.string.driver_manager_import))
        val started = shadowOf(activity).peekNextStartedActivityForResult()
        // The picker must be an ACTION_OPEN_DOCUMENT request.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        // TemporaryFolder.newFile throws if the file already exists, so each test can pick only
        // once.
        val file = tmp.newFile("picked.zip").apply { writeBytes(bytes) }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        Ui.idle()
    }

    /** Clicks the first node showing exactly [text] after the node containing [anchor] (rows repeat "Delete"/"Download"). */
    private fun clickAfter(activity: Activity, anchor: String, text: String) {
        val nodes = Ui.nodes(activity)
        // The +1 skips the anchor node; if no node contains the anchor, -1 + 1 is 0 and the search
        // starts at the first node.
        var node = nodes.drop(nodes.indexOfFirst { Ui.textOf(it).contains(anchor) } + 1).first { Ui.textOf(it) == text }
        // Climbs to the nearest parent that has a click action, since the text node itself may not
        // carry one; the !! fails at the root.
        while (node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent!!
        node.config[SemanticsActions.OnClick].action?.invoke()
        Ui.idle()
    }

    private fun installed(id: String, meta: String, library: String?) {
        val dir = File(drivers, id).apply { mkdirs() }
        File(dir, "meta.json").writeText(meta)
        // With no library, neither the library file nor driver.lib is written, which makes the
        // driver invalid.
        if (library != null) {
            File(dir, library).writeBytes(byteArrayOf(0x7f, 'E'.code.toByte()))
            File(dir, "driver.lib").writeText("$library\n")
        }
    }

    /** A driver ZIP as DriverInstaller reads it: top-level meta.json and the library .so. */
    private fun driverZip(meta: String, library: ByteArray = byteArrayOf(0x7f, 'E'.code.toByte(), 'L'.code.toByte(), 'F'.code.toByte())): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("meta.json")); zip.write(meta.toByteArray())
            // The library entry is always named libvulkan_freedreno.so, whatever libraryName the
            // meta gives.
            zip.putNextEntry(ZipEntry("libvulkan_freedreno.so")); zip.write(library)
        }
        return out.toByteArray()
    }
}
