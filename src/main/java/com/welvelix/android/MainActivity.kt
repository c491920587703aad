/*
 * Acts as the launcher's entry activity: the saved language is applied before any UI is created,
 * the window bars are tinted to match the launcher, and four session managers are created, each
 * holding this activity. Compose then shows the first-run folder setup until a game folder is
 * stored or setup is confirmed, and afterwards the launcher screen, whose callbacks are routed
 * into those managers. Legacy permission and activity results come back through the overrides at
 * the end and are handed to the same managers.
 */
package com.welvelix.android

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.core.view.WindowCompat
import com.welvelix.android.core.settings.GamePrefs
import com.welvelix.android.core.settings.LanguageManager
import com.welvelix.android.data.session.GameFolderManager
import com.welvelix.android.data.session.LogManager
import com.welvelix.android.data.session.LosslessDllManager
import com.welvelix.android.data.session.SaveManager
import com.welvelix.android.feature.firstrun.FirstRunScreen
import com.welvelix.android.game.GameActivity
import com.welvelix.android.game.SteamDllDialog
import com.welvelix.android.ui.LauncherScreen
import com.welvelix.android.ui.components.LauncherColors
import com.welvelix.android.ui.theme.Gow3LauncherTheme
import java.util.function.BiConsumer

class MainActivity : ComponentActivity() {
    /** Wraps the base context with the user's chosen locale before any UI is
     * inflated, so strings resolve in the selected language. */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(applyLanguage(newBase))
    }

    private fun applyLanguage(base: Context): Context {
        // The current configuration is copied so density, orientation and other settings stay as
        // they are; only the locale from LanguageManager.resolve is replaced.
        val config = Configuration(base.resources.configuration)
        config.setLocale(LanguageManager.resolve(base))
        return base.createConfigurationContext(config)
    }

    /**
     * These are assigned at the start of onCreate, before setContent, because the Compose lambdas
     * and the result callbacks below read them; any use before onCreate would throw.
     */
    private lateinit var gameFolderManager: GameFolderManager
    private lateinit var losslessDllManager: LosslessDllManager
    private lateinit var saveManager: SaveManager
    private lateinit var logManager: LogManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The content is laid out between the system bars, which are tinted with the launcher's
        // top and bottom background colors so the gradient appears to run edge to edge.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        window.statusBarColor = LauncherColors.backgroundTop.toArgbCompat()
        window.navigationBarColor = LauncherColors.backgroundBottom.toArgbCompat()
        // A value of 0 clears every system UI visibility flag set earlier on the decor view.
        window.decorView.systemUiVisibility = 0
        gameFolderManager = GameFolderManager(this)
        losslessDllManager = LosslessDllManager(this)
        saveManager = SaveManager(this)
        logManager = LogManager(this)

        setContent {
            Gow3LauncherTheme(dynamicColor = false) {
                // Show the first-run setup screen while no game folder is stored.
                var showFirstRun by remember { mutableStateOf(GamePrefs(this).gameDir() == null) }
                // showFirstRun is computed once and then kept by remember, so storing a folder
                // later does not hide this screen; only onConfirm does, or a recreate that reads
                // the preference again.
                if (showFirstRun) {
                    FirstRunScreen(
                        onChooseGame = remember(this) { { gameFolderManager.chooseGameFolder() } },
                        onChooseUpdate = remember(this) { { gameFolderManager.chooseUpdateFolder() } },
                        onConfirm = remember { { showFirstRun = false } },
                    )
                } else {
                    // remember(this) keys each callback to this activity instance, so
                    // recompositions reuse the same lambda objects instead of building new ones.
                    LauncherScreen(
                        onStartGame = remember(this) {
                            {
                                // Only enter the game activity once a game folder is chosen.
                                if (gameFolderManager.hasGameFolder()) {
                                    // When no game folder is set, tapping start does nothing and
                                    // gives no feedback.
                                    startActivity(
                                        Intent(this, GameActivity::class.java)
                                            .putExtra("action", "launch"),
                                    )
                                }
                            }
                        },
                        losslessDlls = losslessDllManager,
                        onGetFromSteam = remember(this) {
                            { onDownloaded: (Boolean, String) -> Unit ->
                                SteamDllDialog(
                                    this,
                                    losslessDllManager.appCopy(),
                                    BiConsumer<Boolean, String> { ok, msg -> onDownloaded(ok!!, msg!!) },
                                ).show()
                            }
                        },
                        onChooseGameFolder = remember(this) { { gameFolderManager.chooseGameFolder() } },
                        onChooseUpdateFolder = remember(this) { { gameFolderManager.chooseUpdateFolder() } },
                        saves = saveManager,
                        logs = logManager,
                        onChangeLanguage = remember(this) {
                            { tag: String ->
                                LanguageManager.set(this, tag)
                                // recreate rebuilds the activity, so attachBaseContext applies the
                                // new language tag and all remembered Compose state starts again.
                                recreate()
                            }
                        },
                    )
                }
            }
        }
    }

    @Deprecated("Legacy Activity Result API is required by this target SDK flow")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the game folder manager receives permission results.
        gameFolderManager.onPermissionResult(requestCode, grantResults)
    }

    @Deprecated("Legacy Activity Result API is required by this target SDK flow")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The handlers are tried in a fixed order. For example, a request code claimed by the log
        // manager gets false from saveManager, then true from logManager, and returns before the
        // DLL or folder handlers see it.
        super.onActivityResult(requestCode, resultCode, data)
        // The first manager that handles the result ends the chain; the folder picker gets the rest.
        if (saveManager.onActivityResult(requestCode, resultCode, data)) return
        if (logManager.onActivityResult(requestCode, resultCode, data)) return
        if (losslessDllManager.onPickerResult(requestCode, resultCode, data)) return
        // Whatever is left goes to the folder manager, and any value it returns is not used.
        gameFolderManager.onFolderResult(requestCode, resultCode, data)
    }

    /**
     * Compose color channels are floats from 0 to 1, and each is scaled to 0–255 and truncated:
     * alpha 1.0 gives 255, and red 0.5 gives 127, because 127.5 is truncated.
     */
    private fun Color.toArgbCompat() = android.graphics.Color.argb(
        (alpha * 255).toInt(),
        (red * 255).toInt(),
        (green * 255).toInt(),
        (blue * 255).toInt(),
    )
}
