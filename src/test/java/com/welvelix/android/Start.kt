package com.welvelix.android

import android.graphics.Bitmap
import android.graphics.Canvas
import com.welvelix.android.core.settings.GamePrefs
import com.welvelix.android.testing.Ui
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: runs the real launcher in its host. Robolectric builds and resumes MainActivity, the
 * window is drawn to target/start.png and the texts shown are printed.
 *
 *     mvn test -Dtest=Start [-Dstart.game=/path/to/game] [-Dstart.tab=HOME|SETTINGS|MODS|ABOUT]
 *
 * start.game stores that game folder first, so the launcher shows instead of the first-run screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Start {
    @Test
    fun start() {
        System.getProperty("start.game")?.let { GamePrefs(RuntimeEnvironment.getApplication()).setGameDir(it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        System.getProperty("start.tab")?.let { tab ->
            val label = mapOf("HOME" to R.string.nav_home, "SETTINGS" to R.string.nav_settings,
                "MODS" to R.string.nav_mods, "ABOUT" to R.string.nav_about).getValue(tab)
            Ui.click(activity, activity.getString(label))
        }
        repeat(50) { Ui.idle(); Thread.sleep(20) } // lets the folder and identity reads land
        val root = activity.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/start.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote ${out.absolutePath} (${root.width}x${root.height})")
        Ui.texts(activity).forEach { println("  | $it") }
    }
}
