/*
 * Builds the launcher's home screen and keeps its state in step with the game and update path
 * preferences, the dmc.ini file and the saves folder. The identity and the driver list load on
 * Dispatchers.IO in effects keyed on two revision counters. refreshSettings bumps both counters
 * when either path preference changes or the screen resumes. User actions go through plain helpers
 * that get lambdas for the state they may write. Every setting write passes through saveUpdates,
 * which writes the file and then reloads the whole map. The same cards are laid out in two
 * independently scrolling columns or in one column.
 */
package com.welvelix.android.feature.home

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.welvelix.android.R
import com.welvelix.android.core.settings.FrameGenSettings
import com.welvelix.android.core.settings.GamePrefs
import com.welvelix.android.core.settings.Gow3Settings
import com.welvelix.android.data.CatalogProblem
import com.welvelix.android.data.Gow3Data
import com.welvelix.android.data.archive.SaveArchive
import com.welvelix.android.data.driver.DriverEntry
import com.welvelix.android.data.driver.DriverManager
import com.welvelix.android.data.model.GameIdentity
import com.welvelix.android.data.model.GameIdentityState
import com.welvelix.android.data.model.MobilePreset
import com.welvelix.android.data.model.MobilePresets
import com.welvelix.android.data.session.LosslessDllManager
import com.welvelix.android.data.session.LosslessDllState
import com.welvelix.android.data.session.SaveManager
import com.welvelix.android.ui.components.LauncherColors
import com.welvelix.android.ui.components.ScreenColumn
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Main screen of the launcher: game identity, user zone, preset switcher,
 * GPU driver selector, fps limiter, animation skip, Frame Generation and
 * the launch button.
 *
 * With [wide] the content is split into two columns, each with its own scroll: identity + launch
 * button on the left and user zone + settings + Frame Generation on the right. Otherwise everything
 * goes in a single column.
 *
 * The game identity and the driver list are loaded outside composition from
 * [LaunchedEffect]; the settings are persisted in `dmc.ini`.
 *
 * @param onStartGame starts the game when the identity is ready.
 * @param onOpenStorageCategory opens the settings at the Storage category.
 * @param onManageDrivers opens driver management.
 * @param wide chooses the two-column layout.
 */
@Composable
fun HomeScreen(
    onStartGame: () -> Unit,
    losslessDlls: LosslessDllManager,
    onGetFromSteam: ((Boolean, String) -> Unit) -> Unit,
    onOpenStorageCategory: () -> Unit,
    onManageDrivers: () -> Unit,
    saves: SaveManager,
    wide: Boolean,
) {
    val context = LocalContext.current
    // These strings are resolved here, during composition, because the action helpers below run
    // from click handlers outside composition and cannot call stringResource themselves.
    val saveFailedMsg = stringResource(R.string.settings_save_failed)
    val driverPickFmt = stringResource(R.string.driver_pick_selected_fmt)
    val systemDriverName = stringResource(R.string.driver_card_system)

    // Read when mounted and refreshed when the paths change or on return to the foreground,
    //  not on every recomposition.
    var iniValues by remember { mutableStateOf(loadIni(context)) }
    // Seeded synchronously on first composition; after that, only refreshDll on ON_RESUME replaces
    // it.
    var dllState by remember { mutableStateOf(losslessDlls.resolve()) }
    // The identity load reads these paths. refreshSettings writes them in the same call that bumps
    // the identity revision, so the restarted load sees the new values.
    var gameDir by remember { mutableStateOf(currentGameDir(context)) }
    var updateDir by remember { mutableStateOf(currentUpdateDir(context)) }
    var notice by remember { mutableStateOf<String?>(null) }
    // Starts as Loading, so the card shows its placeholder and launch ignores taps until the first
    // load finishes.
    var identity by remember { mutableStateOf<GameIdentityState>(GameIdentityState.Loading) }
    // identityRevision and driverRevision exist only to key the LaunchedEffects below: each
    // increment cancels the running load and starts a new one.
    var identityRevision by remember { mutableIntStateOf(0) }
    var driverRevision by remember { mutableIntStateOf(0) }
    var driverEntries by remember { mutableStateOf<List<DriverEntry>>(emptyList()) }
    // Starts false, so the profile card shows the empty-saves text until a refreshSettings call
    // checks the saves folder.
    var hasSaves by remember { mutableStateOf(false) }
    // Refreshes the settings when the game or update paths change and on return
    //  to the foreground.
    val prefs = remember(context) { GamePrefs(context) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Both registrations are undone in onDispose, so leaving the screen stops refreshes from
    // writing into state that is no longer composed.
    DisposableEffect(lifecycleOwner, prefs) {
        // Any other key, including a null key, is ignored; only a change to one of the two path
        // preferences triggers a full refresh.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "game_dir" || key == "update_dir") {
                refreshSettings(
                    context, saves,
                    { gameDir = it }, { updateDir = it },
                    { iniValues = it }, { identityRevision++ }, { driverRevision++ },
                    { hasSaves = it },
                )
            }
        }
        // Adding this observer to an owner that is already resumed delivers ON_RESUME to it at
        // once, so a refresh also runs right after the screen first appears.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // On return to the foreground the DLL and the settings are resolved again.
                refreshDll(losslessDlls) { dllState = it }
                // The DLL state is re-resolved only on resume; a path change alone leaves dllState
                // as it was.
                refreshSettings(
                    context, saves,
                    { gameDir = it }, { updateDir = it },
                    { iniValues = it }, { identityRevision++ }, { driverRevision++ },
                    { hasSaves = it },
                )
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The listener stays referenced through the onDispose closure while the screen is
        // composed, which matters because SharedPreferences keeps its listeners only weakly.
        prefs.raw.registerOnSharedPreferenceChangeListener(listener)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            prefs.raw.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }

    // Runs with revision 0 on first composition and again after each bump. Setting Loading first
    // makes the card and the launch button react before the IO work ends. A run cancelled by a
    // newer bump never assigns its result.
    LaunchedEffect(identityRevision) {
        identity = GameIdentityState.Loading
        identity = withContext(Dispatchers.IO) { GameIdentity.load(gameDir, updateDir) { context.assets.open(it) } }
    }
    LaunchedEffect(driverRevision) {
        // The scan gets the application context's files dir, so the background load does not hold
        // the screen's own context.
        driverEntries = withContext(Dispatchers.IO) { DriverManager.scan(context.applicationContext.filesDir) }
    }

    // Null unless the identity is Ready; SkipAnimationsCard receives null while loading and after
    // a failure.
    val homeCatalog = (identity as? GameIdentityState.Ready)?.catalog
    // Turned into text here, because launch() runs from a click handler. It is null whenever the
    // identity is not Failed.
    val launchProblemMessage = (identity as? GameIdentityState.Failed)?.problem
        ?.let { stringResource(GameIdentity.problemMessageRes(it)) }

    // Both branches show the same cards with the same callbacks; only the order and grouping
    // differ, so any callback change must be made in both.
    if (wide) {
        // Two columns with their own scroll: identity + launch on the left, settings on the right.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp, vertical = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // Left column: game identity + launch button.
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Each column has weight 1f, so the two split the width equally, and each
                // remembers its own scroll position.
                GameIdentityCard(identity, onOpenStorageCategory)
                // The click lambda captures the identity and problem message from the latest
                // composition, so the launch decision matches what the card shows.
                LaunchButton(onClick = { launch(onStartGame, launchProblemMessage, identity, context) { notice = it } })
            }
            // Right column: user zone + settings + Frame Generation.
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                UserSavesZone(hasSaves = hasSaves)
                // applyPreset checks Ready and preset availability again itself, so a tap during a
                // reload writes nothing.
                PresetSegmented(
                    identity = identity,
                    ini = iniValues,
                    apply = { preset ->
                        applyPreset(
                            context = context,
                            identity = identity,
                            saveFailedMsg = saveFailedMsg,
                            writeIni = { iniValues = it },
                            preset = preset,
                        )
                    },
                )
                // A null id means the system driver. An id missing from driverEntries also gets
                // the system name for the toast: an absent id "x" shows the system driver name,
                // but "x" is still written to gpu_driver.
                DriverSelector(
                    identity = identity,
                    ini = iniValues,
                    entries = driverEntries,
                    onSelect = { id ->
                        val name = if (id != null) driverEntries.firstOrNull { it.id == id }?.name ?: systemDriverName else systemDriverName
                        selectDriver(driverPickFmt, context, saveFailedMsg, { iniValues = it }, { notice = it }, { driverRevision++ }, id, name)
                    },
                    onManageDrivers = onManageDrivers,
                )
                // The value goes under fps_limit exactly as the row hands it over; saveUpdates
                // then reloads iniValues, so the row redraws from the saved file.
                FpsLimitRow(
                    ini = iniValues,
                    save = { fps ->
                        saveUpdates(context, saveFailedMsg, { iniValues = it }, mapOf("fps_limit" to fps))
                    },
                )
                // Gets the nullable catalog rather than the identity state; the updates map it
                // produces is written to dmc.ini as is.
                SkipAnimationsCard(
                    catalog = homeCatalog,
                    ini = iniValues,
                    onApply = { updates ->
                        saveUpdates(context, saveFailedMsg, { iniValues = it }, updates)
                    },
                )
                // After a successful toggle the whole ini map is reloaded. Passing the new map in
                // makes Compose rerun the section, which then reads the frame-generation config
                // from disk again.
                FrameGenerationSection(losslessDlls, dllState, iniValues, context) { iniValues = loadIni(context) }
            }
        }
    } else {
        // The single-column order differs from the wide layout: the settings come before the
        // launch button, and the profile zone and Frame Generation sit below it.
        ScreenColumn(horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(28.dp))

            GameIdentityCard(identity, onOpenStorageCategory)

            PresetSegmented(
                identity = identity,
                ini = iniValues,
                apply = { preset ->
                    applyPreset(
                        context = context,
                        identity = identity,
                        saveFailedMsg = saveFailedMsg,
                        writeIni = { iniValues = it },
                        preset = preset,
                    )
                },
            )
            // Same name fallback as the wide layout: a null or unknown id shows the system driver
            // name in the confirmation.
            DriverSelector(
                identity = identity,
                ini = iniValues,
                entries = driverEntries,
                onSelect = { id ->
                    val name = if (id != null) driverEntries.firstOrNull { it.id == id }?.name ?: systemDriverName else systemDriverName
                    selectDriver(driverPickFmt, context, saveFailedMsg, { iniValues = it }, { notice = it }, { driverRevision++ }, id, name)
                },
                onManageDrivers = onManageDrivers,
            )
            FpsLimitRow(
                ini = iniValues,
                save = { fps ->
                    saveUpdates(context, saveFailedMsg, { iniValues = it }, mapOf("fps_limit" to fps))
                },
            )
            SkipAnimationsCard(
                catalog = homeCatalog,
                ini = iniValues,
                onApply = { updates ->
                    saveUpdates(context, saveFailedMsg, { iniValues = it }, updates)
                },
            )
            Spacer(Modifier.height(6.dp))

            LaunchButton(onClick = { launch(onStartGame, launchProblemMessage, identity, context) { notice = it } })

            Spacer(Modifier.height(12.dp))

            UserSavesZone(hasSaves = hasSaves)

            // Same reload-after-toggle path as the wide layout.
            FrameGenerationSection(losslessDlls, dllState, iniValues, context) { iniValues = loadIni(context) }

            // Final breathing room at the bottom of the column.
            Spacer(Modifier.height(20.dp))
        }
    }
}

/** Resolves the DLL state again. */
private fun refreshDll(
    losslessDlls: LosslessDllManager,
    writeDll: (com.welvelix.android.data.session.LosslessDllState) -> Unit,
) {
    // resolve() runs on the caller's thread, which is the main thread when called from the
    // lifecycle observer.
    writeDll(losslessDlls.resolve())
}

/** Stores the notice with [writeNotice] and shows it as a short toast. */
private fun toast(
    context: Context,
    writeNotice: (String?) -> Unit,
    message: String,
) {
    // Stores the same message in the notice state, then shows it for the short toast duration.
    writeNotice(message)
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

/**
 * Reads the paths, `dmc.ini` and whether there are saves again, and forces the identity and the
 * drivers to reload. Called when the paths change and on return to the foreground.
 */
private fun refreshSettings(
    context: Context,
    saves: SaveManager,
    writeGameDir: (String?) -> Unit,
    writeUpdateDir: (String?) -> Unit,
    writeIni: (Map<String, String>) -> Unit,
    bumpIdentityRevision: () -> Unit,
    bumpDriverRevision: () -> Unit,
    writeHasSaves: (Boolean) -> Unit,
) {
    // The paths are read from preferences first, so they are already in state when the identity
    // revision bump restarts the load that reads them.
    writeGameDir(currentGameDir(context))
    writeUpdateDir(currentUpdateDir(context))
    // Replaces the ini map with a fresh read, so whatever dmc.ini holds on resume is what the
    // cards show.
    writeIni(loadIni(context))
    // Both bumps happen every time, even if the paths did not change, so every resume reloads the
    // identity and the driver list.
    bumpIdentityRevision()
    bumpDriverRevision()
    // Checks the saves directory synchronously on the caller's thread.
    writeHasSaves(SaveArchive.hasSaves(saves.savedataDir()))
}

// ─────────────────────────────────────────────────────────────────────────
// Home actions. They receive as lambdas the state they must write.

/**
 * Saves [updates] to `dmc.ini` and refreshes the shared state, or warns with a toast if
 * the write fails. Returns whether it was saved.
 * Basis of the preset, driver, fps and animation writes.
 */
internal fun saveUpdates(
    context: Context,
    saveFailedMsg: String,
    writeIni: (Map<String, String>) -> Unit,
    updates: Map<String, String>,
): Boolean {
    // The config file is resolved again from the context on each call rather than cached.
    val f = configFile(context)
    // On success the whole file is read back, so the state matches the disk rather than only the
    // keys that were passed in.
    return if (Gow3Settings.update(f, updates)) {
        writeIni(loadIni(context))
        true
    } else {
        // On failure iniValues keeps its previous value and the caller gets false; selectDriver
        // relies on this to skip its confirmation toast.
        Toast.makeText(context, saveFailedMsg, Toast.LENGTH_SHORT).show()
        false
    }
}

/** Validates [preset] against the compatible patches and applies its recipe to the current dmc.ini. */
internal fun applyPreset(
    context: Context,
    identity: GameIdentityState,
    saveFailedMsg: String,
    writeIni: (Map<String, String>) -> Unit,
    preset: MobilePreset,
) {
    // Returns silently while the identity is Loading or Failed, since the preset recipe needs the
    // patch catalog.
    val catalog = (identity as? GameIdentityState.Ready)?.catalog ?: return
    // A preset the catalog does not offer is ignored, so a tap made against an older catalog
    // cannot write its recipe.
    if (preset !in MobilePresets.available(catalog)) return
    // The recipe is built from a fresh read of dmc.ini rather than the iniValues state, so it
    // starts from what is on disk at that moment.
    saveUpdates(context, saveFailedMsg, writeIni,
        MobilePresets.updates(preset, catalog, loadIni(context)))
}

/** Persists the chosen `gpu_driver` (null = `auto`) and confirms with a toast showing the name. */
private fun selectDriver(
    driverPickFmt: String,
    context: Context,
    saveFailedMsg: String,
    writeIni: (Map<String, String>) -> Unit,
    writeNotice: (String?) -> Unit,
    bumpDriverRevision: () -> Unit,
    id: String?,
    displayName: String,
) {
    // null is stored as the literal auto, so choosing the system driver writes gpu_driver=auto.
    // The toast fills driverPickFmt's placeholder with the display name.
    if (saveUpdates(context, saveFailedMsg, writeIni, mapOf("gpu_driver" to (id ?: "auto")))) {
        toast(context, writeNotice, driverPickFmt.format(displayName))
    }
    // The driver list reloads whether or not the write succeeded.
    bumpDriverRevision()
}

/**
 * Launches the game if the identity is ready; if it failed, warns with the reason. While loading
 * it does nothing.
 */
private fun launch(
    onStartGame: () -> Unit,
    launchProblemMessage: String?,
    identity: GameIdentityState,
    context: Context,
    writeNotice: (String?) -> Unit,
) {
    // The when covers all three states, so a new GameIdentityState subtype needs a branch here.
    // For Failed, a null message shows nothing.
    when (identity) {
        is GameIdentityState.Ready -> onStartGame()
        is GameIdentityState.Failed ->
            launchProblemMessage?.let {
                toast(context, writeNotice, it)
            }
        // Taps during Loading are dropped without feedback.
        GameIdentityState.Loading -> Unit
    }
}

/**
 * Frame Generation card: turns generation on or off, keeping the saved multiplier and
 * flow scale.
 */
@Composable
private fun FrameGenerationSection(
    losslessDlls: LosslessDllManager,
    dllState: LosslessDllState,
    iniValues: Map<String, String>,
    context: Context,
    onIniChanged: () -> Unit,
) {
    // Read straight from dmc.ini again whenever a new iniValues map comes in, not from the map
    // itself. Keying on it also puts the parameter to use: Compose leaves an unused parameter out
    // when it decides whether to recompose this section.
    val cfg = remember(iniValues) { FrameGenSettings.read(configFile(context)) }
    val frameGenSaveFailedMsg = stringResource(R.string.frame_gen_save_failed)
    // A toggle changes only enabled; multiplier and flowScale are copied from cfg as read in this
    // composition, so those saved values are kept. If the save fails, a toast shows and nothing is
    // reloaded.
    FrameGenerationCard(
        enabledOnLaunch = cfg.enabled,
        dllInstalled = dllState is LosslessDllState.Installed,
        onEnabledChange = { enabled ->
            if (FrameGenSettings.save(configFile(context),
                    FrameGenSettings.Config(enabled, cfg.multiplier, cfg.flowScale))
            ) onIniChanged() else Toast.makeText(context, frameGenSaveFailedMsg, Toast.LENGTH_SHORT).show()
        },
    )
}

/** The launcher's configuration file. */
private fun configFile(context: Context): File = Gow3Data.config(context)

/** Reads dmc.ini into a key→value map. */
private fun loadIni(context: Context): Map<String, String> =
    Gow3Settings.read(configFile(context))

/**
 * Each call builds a new GamePrefs on the given context instead of using the instance remembered
 * in HomeScreen.
 */
private fun currentGameDir(context: Context): String? =
    GamePrefs(context).gameDir()

private fun currentUpdateDir(context: Context): String? =
    GamePrefs(context).updateDir()

/**
 * Shows the three identity states: placeholder bars while loading; title, version badges and patch
 * count when ready; and an error text with a button to the storage settings when failed.
 */
@Composable
private fun GameIdentityCard(
    identity: GameIdentityState,
    onOpenStorage: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(LauncherColors.surface)
            .border(BorderStroke(1.dp, LauncherColors.accent.copy(alpha = 0.50f)), RoundedCornerShape(14.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        when (identity) {
            // Two grey bars, the second half as wide, stand in for the title and subtitle until
            // the load ends.
            GameIdentityState.Loading -> {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(22.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(LauncherColors.navSurface),
                )
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.50f)
                        .height(12.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(LauncherColors.navSurface),
                )
                Text(
                    text = stringResource(R.string.mods_loading),
                    color = LauncherColors.textMuted,
                    fontSize = 11.sp,
                )
            }
            is GameIdentityState.Ready -> {
                // GameIdentity.load always gives Ready a catalog.
                val catalog = identity.catalog!!
                Text(
                    text = stringResource(R.string.title_god_of_war_iii),
                    color = LauncherColors.textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Serif,
                    letterSpacing = 0.8.sp,
                )
                Text(
                    text = stringResource(R.string.title_remastered),
                    color = LauncherColors.textMuted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 2.sp,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The title id and app version come from the loaded catalog; the version gets
                    // a fixed VER prefix.
                    IdentityBadge(catalog.titleId)
                    IdentityBadge("VER ${catalog.appVersion}")
                }
                // The patch count fills the format string's placeholder; with 12 loaded patches
                // the text shows 12.
                Text(
                    text = stringResource(R.string.home_identity_patches_loaded_fmt, catalog.patches.size),
                    color = LauncherColors.textMuted,
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                )
            }
            is GameIdentityState.Failed -> {
                // The heading appears for every problem except NO_GAME, which shows just the
                // message.
                if (identity.problem != CatalogProblem.NO_GAME) {
                    Text(
                        text = stringResource(R.string.home_identity_problem_title),
                        color = LauncherColors.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Serif,
                    )
                }
                Text(
                    text = stringResource(GameIdentity.problemMessageRes(identity.problem)),
                    color = LauncherColors.textMuted,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                )
                // clickable comes after clip and before padding, so the whole rounded area reacts
                // to taps, padding included, and the ripple stays inside the corners.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(LauncherColors.navSurface)
                        .border(BorderStroke(1.dp, LauncherColors.accent.copy(alpha = 0.50f)), RoundedCornerShape(8.dp))
                        .clickable(onClick = onOpenStorage)
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.Center,
                ) {
                    Text(
                        text = stringResource(R.string.home_identity_open_storage),
                        color = LauncherColors.accent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 0.4.sp,
                    )
                }
            }
        }
    }
}

/**
 * Small accent-on-dark chip used for the title id and the version.
 */
@Composable
private fun IdentityBadge(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(LauncherColors.navSurface)
            .border(BorderStroke(1.dp, LauncherColors.accent.copy(alpha = 0.45f)), RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        color = LauncherColors.accent,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.6.sp,
    )
}

/**
 * Clickable in every identity state; launch() decides whether a tap starts the game.
 */
@Composable
private fun LaunchButton(onClick: () -> Unit) {
    // The clip comes before the gradient and clickable, so both follow the 12 dp corners. The
    // fixed 84 dp height keeps the button the same size in both layouts.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(84.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(
                Brush.linearGradient(
                    listOf(
                        Color(0xFF1F5FA8),
                        Color(0xFF143E73),
                        Color(0xFF1F5FA8),
                    ),
                ),
            )
            .border(BorderStroke(1.dp, LauncherColors.accent), RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.launch_button),
            color = LauncherColors.textPrimary,
            fontSize = 30.sp,
            fontWeight = FontWeight.Black,
            fontFamily = FontFamily.Serif,
            letterSpacing = 1.3.sp,
        )
        Text(
            text = stringResource(R.string.start_game_button),
            color = LauncherColors.textPrimary,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 1.5.sp,
        )
    }
}

/**
 * User zone (profile): avatar, name and whether there are already saved games.
 */
@Composable
private fun UserSavesZone(hasSaves: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(LauncherColors.surface)
            .border(BorderStroke(1.dp, LauncherColors.accent.copy(alpha = 0.35f)), RoundedCornerShape(14.dp))
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Avatar on a disc with a gradient.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(Brush.linearGradient(listOf(Color(0xFF1F5FA8), Color(0xFF12355F))))
                .border(BorderStroke(1.dp, LauncherColors.accent.copy(alpha = 0.50f)), RoundedCornerShape(20.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // A 20 dp corner radius on a 40 dp box makes a circle; Crop fills it without
            // distortion. A null contentDescription leaves the image decorative for accessibility.
            Image(
                painter = painterResource(R.drawable.ic_profile_dmc4),
                contentDescription = null,
                modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(20.dp)),
                contentScale = ContentScale.Crop,
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.user_zone_default_name),
                    color = LauncherColors.textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = stringResource(R.string.user_zone_title),
                    color = LauncherColors.accent,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.8.sp,
                )
            }
            // Only this line depends on input: hasSaves picks between the ready and empty strings.
            Text(
                text = stringResource(if (hasSaves) R.string.user_zone_saves_ready else R.string.user_zone_saves_empty),
                color = LauncherColors.textMuted,
                fontSize = 11.sp,
            )
            Text(
                text = stringResource(R.string.user_zone_note),
                color = LauncherColors.textMuted,
                fontSize = 10.sp,
                lineHeight = 14.sp,
            )
        }
    }
}
