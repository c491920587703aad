package com.welvelix.android.game

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.AudioTrack
import android.os.Looper
import android.system.StructStat
import android.view.KeyEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.welvelix.android.MainActivity
import com.welvelix.android.R
import com.welvelix.android.core.settings.GamePrefs
import com.welvelix.android.core.settings.Gow3Settings
import com.welvelix.android.testing.Ui
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLinux
import org.robolectric.shadows.ShadowSurfaceView
import java.io.File
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.TimeUnit

/**
 * The game screen as MainActivity starts it, with the stand-ins of the engine's native libraries
 * (target/native). The test plays the game's side through the IPC folder. All tests that load the
 * stand-ins live here: a native library binds to one sandbox.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GameActivityTest.SurfaceViewWithSurface::class, GameActivityTest.LinuxWithFifo::class])
class GameActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private val ipc get() = File(app.filesDir, "gow3port/ipc")

    /** Robolectric's SurfaceView holder has no Surface (a real one always has). */
    @Implements(SurfaceView::class)
    class SurfaceViewWithSurface : ShadowSurfaceView() {
        private val holder = object : FakeSurfaceHolder() {
            override fun getSurface() = Surface(SurfaceTexture(0))
        }
        @Implementation override fun getHolder(): SurfaceHolder = holder
    }

    /** Os.mkfifo and a FIFO's stat mode are not shadowed by Robolectric. */
    @Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
    class LinuxWithFifo : ShadowLinux() {
        @Implementation fun mkfifo(path: String, mode: Int) {
            ProcessBuilder("mkfifo", path).start().waitFor()
        }
        @Implementation override fun stat(path: String): StructStat {
            val p = Paths.get(path)
            if (!Files.exists(p) || !Files.readAttributes(p, BasicFileAttributes::class.java).isOther) return super.stat(path)
            return StructStat(0, 0, Files.getAttribute(p, "unix:mode") as Int, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0)
        }
    }

    /**
     * Home › LAUNCH with a stored game folder, then the GameActivity it starts. [ini] is the dmc.ini
     * stored before (null keeps the shipped default).
     */
    private fun launch(
        ini: String? = null,
        beforeGame: (File) -> Unit = {},
    ): ActivityController<GameActivity> {
        ini?.let { File(app.filesDir, "gow3data").mkdirs(); File(app.filesDir, "gow3data/dmc.ini").writeText(it) }
        val game = Ui.makeGame(tmp.newFolder("game"))
        GamePrefs(app).setGameDir(game.path)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var intent: Intent? = null
        Ui.waitUntil("the game activity") {
            Ui.click(main, main.getString(R.string.launch_button))
            intent = shadowOf(main).nextStartedActivity
            intent != null
        }
        beforeGame(game)
        return Robolectric.buildActivity(GameActivity::class.java, intent).setup()
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    private fun textViews(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { textViews(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun text(activity: GameActivity, match: (String) -> Boolean): TextView? =
        textViews(activity.window.decorView).firstOrNull { match(it.text.toString()) }

    /** Taps the drawer row titled [title]. */
    private fun tapRow(activity: GameActivity, title: Int) {
        var v: View = text(activity) { it == activity.getString(title) }!!
        while (!v.isClickable) v = v.parent as View
        v.performClick()
    }

    private fun press(target: (KeyEvent) -> Boolean, code: Int) {
        target(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0))
        target(KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0))
    }

    @Test
    fun launchPreparesTheDataAndRunsPresentAudioAndHud() {
        val pcm = mutableListOf<Byte>()
        var track: AudioTrack? = null
        ShadowAudioTrack.addAudioDataListener { t, bytes, _ -> synchronized(pcm) { pcm += bytes.toList(); track = t } }
        var game: File? = null
        // A fresh install: the shipped dmc.ini selects patches that have no lines to write.
        val controller = launch { game = it }
        val activity = controller.get()

        val data = File(app.filesDir, "gow3port/data")
        val status = JSONObject(File(data, "patch_status.json").readText())
        assertEquals("no-applicable-patches", status.getString("reason"))
        val skipped = status.getJSONObject("skipped")
        assertEquals(setOf("Resolution Patch - 720p", "Bug Fix - Startup Black Screen"), skipped.keys().asSequence().toSet())
        assertEquals("no patch lines", skipped.getString("Resolution Patch - 720p"))
        assertEquals("CUSA01623", status.getString("title_id"))
        assertTrue(File(data, "launch.env").readText().contains("export GOW3_GAME_TITLE='CUSA01623'"))
        assertArrayEquals(File(game, "eboot.bin").readBytes(), File(data, "eboot.bin").readBytes())
        assertTrue(File(ipc, "framegen.state").readText().startsWith("multiplier=0\n"))
        val socket = File(ipc, "present.sock")
        assertTrue(text(activity) { it == "bridge running: bionic present on ${socket.path}" } != null)

        // Video: three frames from the game, and the HUD shows their rate and the frame-gen stats.
        val link = Files.createSymbolicLink(File(tmp.root, "ipc").toPath(), ipc.toPath())
        SocketChannel.open(StandardProtocolFamily.UNIX).use {
            it.connect(UnixDomainSocketAddress.of(link.resolve("present.sock")))
            it.write(ByteBuffer.wrap("frame\nframe\nframe\n".toByteArray()))
            Ui.waitUntil("three frames") { Gow3Present.frames() == 3L }
        }
        File(ipc, "framegen.stats").writeText("multiplier=2\nsource_fps=30\npresented_fps=60\n")
        idle(1000)
        val hud = text(activity) { it.startsWith("3 FPS") }!!
        assertEquals(View.VISIBLE, hud.visibility)
        assertEquals("3 FPS\n" + activity.getString(R.string.drawer_summary_framegen_fmt, 30f, 60f, 2), hud.text.toString())

        // Audio: PCM written into the FIFO reaches the track, which follows the activity.
        val ready = File(ipc, "audio.fifo.ready")
        assertTrue(ready.isFile)
        val written = ByteArray(4096) { it.toByte() }
        File(ipc, "audio.fifo").writeBytes(written)
        Ui.waitUntil("the PCM") { synchronized(pcm) { pcm.size == written.size } }
        assertEquals(written.toList(), synchronized(pcm) { pcm.toList() })
        val played = synchronized(pcm) { track!! }
        controller.pause()
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, played.playState)
        controller.resume()
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, played.playState)

        controller.pause().stop().destroy()
        assertFalse(ready.exists())
        assertFalse(socket.exists())
    }

    @Test
    fun aGameWithoutEbootShowsTheProblemAndStartsNothing() {
        val activity = launch { File(it, "eboot.bin").delete() }.get()
        assertTrue(text(activity) { it == activity.getString(R.string.home_problem_invalid_game) } != null)
        // The data folder was prepared first, with the shipped default settings.
        assertEquals("720p", Gow3Settings.read(File(app.filesDir, "gow3data/dmc.ini"))["render_resolution"])
        assertFalse(File(app.filesDir, "gow3port/data/launch.env").exists())
        assertFalse(File(ipc, "present.sock").exists())
    }

    @Test
    fun saveDialogAnswersPadBackAndBadRequestsWithARemappedCross() {
        GamePrefs(app).setPadMapping(mapOf("key:${KeyEvent.KEYCODE_BUTTON_X}" to "cross"))
        val controller = launch()
        val activity = controller.get()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X))
        assertEquals(setOf("cross"), activity.pad().currentButtons())
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_X))

        val request = File(ipc, "save-dialog.request")
        val result = File(ipc, "save-dialog.request.result")
        fun dialog(): AlertDialog {
            request.writeText("ok\n1\n3\nSlot 1\nChapter 1\n2024-01-01\nSlot 2\nChapter 2\n2024-01-02\nSlot 3\nChapter 3\n2024-01-03\n")
            idle(250)
            val d = ShadowAlertDialog.getLatestAlertDialog()
            assertTrue(d.isShowing)
            assertEquals("Save game", shadowOf(d).title)
            return d
        }
        // Quick taps on the pad, as the dialog window receives them: down in two consecutive
        // polls, then the remapped cross.
        val first = dialog()
        press(first::dispatchKeyEvent, KeyEvent.KEYCODE_DPAD_DOWN)
        idle(250)
        press(first::dispatchKeyEvent, KeyEvent.KEYCODE_DPAD_DOWN)
        idle(250)
        press(first::dispatchKeyEvent, KeyEvent.KEYCODE_BUTTON_X)
        idle(250)
        assertEquals("ok 2\n", result.readText())
        assertFalse(first.isShowing)

        // Down held across two polls moves one row.
        result.delete()
        val held = dialog()
        held.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 0))
        idle(500)
        held.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN, 0))
        press(held::dispatchKeyEvent, KeyEvent.KEYCODE_BUTTON_X)
        idle(250)
        assertEquals("ok 1\n", result.readText())

        result.delete()
        val second = dialog()
        press(second::dispatchKeyEvent, KeyEvent.KEYCODE_BACK)
        idle(250)
        assertEquals("cancel\n", result.readText())
        assertFalse(second.isShowing)

        result.delete()
        request.writeText("ok\n1\nnot a number\n")
        idle(250)
        assertEquals("cancel\n", result.readText())
        assertFalse(request.exists())
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)

        // Leaving the game screen with a dialog open answers cancel, so the game does not wait.
        result.delete()
        val left = dialog()
        controller.pause().stop().destroy()
        assertEquals("cancel\n", result.readText())
        assertFalse(left.isShowing)
    }

    @Test
    fun drawerStoresFrameGenerationOnlyWithTheDllAndTogglesThePerfHud() {
        val config = File(app.filesDir, "gow3data/dmc.ini")
        val activity = launch(ini = "render_resolution=native\npatches_CUSA01623_01_02=\nvsync=0\n").get()
        val back = { press(activity::dispatchKeyEvent, KeyEvent.KEYCODE_BACK) }
        back() // opens the drawer

        assertTrue(text(activity) { it == activity.getString(R.string.drawer_detail_lossless_import) } != null)
        tapRow(activity, R.string.drawer_title_frame_gen)
        assertNull(Gow3Settings.read(config)["framegen_enabled"])
        assertTrue(File(ipc, "framegen.state").readText().startsWith("multiplier=0\n"))

        File(app.filesDir, "gow3data/Lossless.dll").writeText("dll")
        back(); back() // closes and reopens it
        tapRow(activity, R.string.drawer_title_frame_gen)
        text(activity) { it == "3×" }!!.performClick()
        val ini = Gow3Settings.read(config)
        assertEquals("1", ini["framegen_enabled"])
        assertEquals("3", ini["framegen_multiplier"])
        assertEquals("1", ini["vsync"])
        assertTrue(File(ipc, "framegen.state").readText().startsWith("multiplier=3\n"))

        idle(1000)
        val hud = text(activity) { it == "0 FPS" }!!
        assertEquals(View.VISIBLE, hud.visibility)
        tapRow(activity, R.string.drawer_title_perf_hud)
        assertFalse(GamePrefs(app).perfHudEnabled())
        assertEquals(View.GONE, hud.visibility)
        assertTrue(text(activity) { it == activity.getString(R.string.drawer_detail_off) } != null)
        tapRow(activity, R.string.drawer_title_perf_hud)
        assertTrue(GamePrefs(app).perfHudEnabled())
        assertEquals(View.VISIBLE, hud.visibility)
    }
}
