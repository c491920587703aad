/*
 * Checks which screen MainActivity opens on, depending only on whether GamePrefs holds a game
 * folder. Each test builds and sets up the activity directly and reads its shown texts: with no
 * folder, the first-run title appears and no text ends with the Settings tab label; with a folder,
 * all four tab labels appear and the first-run title does not.
 */
package com.welvelix.android

import com.welvelix.android.core.settings.GamePrefs
import com.welvelix.android.testing.Ui
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun firstRunScreenStartsWithoutAGameFolder() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Ui.idle()
        val texts = Ui.texts(activity)
        assertTrue(texts.toString(), activity.getString(R.string.first_run_title) in texts)
        // Tab labels are matched with endsWith because they carry a leading glyph; the other tests
        // click "⚙ " plus the Settings label.
        assertFalse(texts.toString(), texts.any { it.endsWith(activity.getString(R.string.nav_settings)) })
    }

    @Test
    fun launcherStartsWithAStoredGameFolder() {
        val game = Ui.makeGame(tmp.newFolder("game"))
        // Stored before the activity is built, so its first screen already sees the folder.
        GamePrefs(RuntimeEnvironment.getApplication()).setGameDir(game.path)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Ui.idle()
        val texts = Ui.texts(activity)
        for (tab in listOf(R.string.nav_home, R.string.nav_settings, R.string.nav_mods, R.string.nav_about)) {
            assertTrue(texts.toString(), texts.any { it.endsWith(activity.getString(tab)) })
        }
        assertFalse(texts.toString(), activity.getString(R.string.first_run_title) in texts)
    }
}
