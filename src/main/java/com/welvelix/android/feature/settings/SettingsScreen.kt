/*
 * Renders the launcher's settings screen: category tabs, the parameter rows and cards for the
 * selected category, a storage section for the game and update folders, and a row for importing
 * the Lossless library. State lives in Compose: the config map read from the config file, the two
 * folders from GamePrefs, the DLL state, and the game identity, which is loaded on the IO
 * dispatcher whenever a folder or the revision counter changes. Resuming the screen or changing
 * either folder preference calls refreshSettings, which rereads everything and bumps the revision
 * so the identity reloads. Saves go through saveSettings, which checks the value against the
 * catalog's parameter list before writing the file and rereading it.
 */
package com.welvelix.android.feature.settings

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.welvelix.android.R
import com.welvelix.android.core.settings.GamePrefs
import com.welvelix.android.core.settings.Gow3Settings
import com.welvelix.android.data.CatalogProblem
import com.welvelix.android.data.Gow3Data
import com.welvelix.android.data.PatchCatalog
import com.welvelix.android.data.model.GameIdentity
import com.welvelix.android.data.model.GameIdentityState
import com.welvelix.android.data.model.LaunchCategory
import com.welvelix.android.data.model.LaunchParams
import com.welvelix.android.data.session.ImportResult
import com.welvelix.android.data.session.LosslessDllManager
import com.welvelix.android.data.session.LosslessDllState
import com.welvelix.android.ui.components.LauncherColors
import com.welvelix.android.ui.components.ScreenColumn
import com.welvelix.android.ui.components.SectionLabel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Settings screen — launch parameters grouped into categories,
 * saved to the configuration file.
 */
@Composable
fun SettingsScreen(
    /** Initially selected category. */
    initialCategory: LaunchCategory,
    losslessDlls: LosslessDllManager,
    onChooseGameFolder: () -> Unit,
    onChooseUpdateFolder: () -> Unit,
    onChangeLanguage: (String) -> Unit,
) {
    // The context is captured once here and reused by the save helpers and the Toast calls below.
    val ctx = LocalContext.current
    // These strings are resolved during composition because the Toast callbacks run outside it,
    // where stringResource cannot be called.
    val saveFailedMsg = stringResource(R.string.settings_save_failed)
    val importDoneMsg = stringResource(R.string.frame_gen_import_done)

    // The DLL state is only re-resolved in refreshSettings and after each picker result, never on
    // its own.
    var dllState by remember { mutableStateOf(losslessDlls.resolve()) }
    // The MutableState object itself is kept so the save helpers can write the reloaded map back
    // into it; the delegate on the next line reads and writes the same state.
    val iniValuesState = remember { mutableStateOf(loadIni(ctx)) }
    var iniValues by iniValuesState
    var gameDir by remember { mutableStateOf(currentGameDir(ctx)) }
    var updateDir by remember { mutableStateOf(currentUpdateDir(ctx)) }
    // The identity starts as Loading and is filled in by the LaunchedEffect below.
    var identity by remember { mutableStateOf<GameIdentityState>(GameIdentityState.Loading) }
    // The counter is used only as a LaunchedEffect key, so a refresh restarts the identity load
    // even when both folders are unchanged. For example, resuming with the same game folder moves
    // the counter from 0 to 1 and the load runs again.
    var catalogRevision by remember { mutableIntStateOf(0) }
    // Keyed on initialCategory, so a new category from the caller resets the selection; otherwise
    // only tab taps change it.
    var selected by remember(initialCategory) { mutableStateOf(initialCategory) }
    val prefs = remember(ctx) { GamePrefs(ctx) }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Identity is set to Loading here as well, so the storage rows show progress at once, before
    // the effect restarts.
    fun refreshSettings() {
        gameDir = currentGameDir(ctx)
        updateDir = currentUpdateDir(ctx)
        iniValues = loadIni(ctx)
        dllState = losslessDlls.resolve()
        identity = GameIdentityState.Loading
        catalogRevision += 1
    }

    // Keyed on the lifecycle owner and prefs, so both callbacks are registered again if either
    // changes; onDispose removes both so neither calls refreshSettings after the screen leaves
    // composition.
    DisposableEffect(lifecycleOwner, prefs) {
        // Only the game_dir and update_dir keys trigger a refresh; any other key, including null,
        // is ignored.
        val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "game_dir" || key == "update_dir") refreshSettings()
        }
        // Every ON_RESUME rereads all settings, so changes made while the screen was in the
        // background show up.
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refreshSettings()
        }
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        prefs.raw.registerOnSharedPreferenceChangeListener(prefsListener)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
            prefs.raw.unregisterOnSharedPreferenceChangeListener(prefsListener)
        }
    }

    // When any key changes, Compose cancels the running load and starts a new one, so a stale
    // result never overwrites a newer one.
    LaunchedEffect(gameDir, updateDir, catalogRevision) {
        identity = GameIdentityState.Loading
        // GameIdentity.load runs on the IO dispatcher; the result is assigned back on the effect's
        // own context.
        identity = withContext(Dispatchers.IO) identityLoad@{
            // With no game folder the result is Ready with a null catalog, not a failure.
            val dir = gameDir ?: return@identityLoad GameIdentityState.Ready(null)
            // The asset opener is passed as a function reference, so the load can read bundled
            // assets without holding the context.
            GameIdentity.load(dir, updateDir, ctx.assets::open)
        }
    }
    // The catalog is null while loading, after a failure, or when Ready carries none; in those
    // states the parameter list is built from LaunchParams.forCatalog(null).
    val catalog = (identity as? GameIdentityState.Ready)?.catalog

    ScreenColumn {
        Text(
            stringResource(R.string.settings_title),
            color = LauncherColors.textPrimary, fontSize = 24.sp,
            fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif,
        )
        Text(
            stringResource(R.string.settings_subtitle),
            color = LauncherColors.textMuted, fontSize = 13.sp, lineHeight = 19.sp,
        )

        // A tab tap changes selected, which recomputes the sections below on the next composition.
        CategoryTabs(selected) { selected = it }

        // Sections are rebuilt on every composition from the selected category and the current
        // catalog's parameters.
        val sections = settingsEntries(selected, LaunchParams.forCatalog(catalog))
        // An empty category shows a centered placeholder instead of the card.
        if (sections.isEmpty()) {
            Text(
                stringResource(R.string.settings_no_settings),
                modifier = Modifier.fillMaxWidth().padding(vertical = 36.dp),
                color = LauncherColors.textMuted, fontSize = 13.sp, lineHeight = 19.sp,
                textAlign = TextAlign.Center,
            )
        } else {
            Column(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(LauncherColors.surface)
                    .border(1.dp, LauncherColors.accent.copy(alpha = 0.50f), RoundedCornerShape(14.dp))
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                for (settingsEntry in sections) {
                    when (settingsEntry) {
                        is SettingsEntry.Param -> {
                            val param = settingsEntry.param
                            // Each row gets the whole config map and a save action built from the
                            // current catalog and the shared state holder.
                            ParamRow(
                                param = param,
                                values = iniValues,
                                save = settingsSaveAction(catalog, ctx, saveFailedMsg, iniValuesState),
                            )
                        }
                        is SettingsEntry.Card -> {
                            // Cards are chosen by slot id string; an id with no branch here
                            // renders nothing. The driver manager's onIniChanged rereads the file
                            // into the shared map.
                            when (settingsEntry.slotId) {
                                "storage" -> StorageSection(
                                    gameDir = gameDir,
                                    updateDir = updateDir,
                                    identity = identity,
                                    onChooseGame = onChooseGameFolder,
                                    onChooseUpdate = onChooseUpdateFolder,
                                )
                                "pad_mapping" -> PadMappingCard()
                                "driver_manager" -> DriverManagerCard(
                                    ini = iniValues,
                                    hasGameDir = gameDir != null,
                                    onIniChanged = { iniValues = loadIni(ctx) },
                                )
                                "language" -> LanguageCard(onChangeLanguage = onChangeLanguage)
                            }
                        }
                    }
                }
                // The Lossless row sits inside the non-empty branch, so it appears only on GENERAL
                // and only when GENERAL has entries.
                if (selected == LaunchCategory.GENERAL) {
                    LosslessImportRow(
                        installed = dllState is LosslessDllState.Installed,
                        onImport = {
                            losslessDlls.launchPicker { result ->
                                dllState = losslessDlls.resolve()
                                // The DLL state is re-resolved just before this for every result;
                                // Success shows the localized done message, Failed shows the
                                // result's own message, and Cancelled shows nothing.
                                when (result) {
                                    is ImportResult.Success -> Toast.makeText(ctx, importDoneMsg, Toast.LENGTH_SHORT).show()
                                    is ImportResult.Failed -> Toast.makeText(ctx, result.message, Toast.LENGTH_SHORT).show()
                                    is ImportResult.Cancelled -> Unit
                                }
                            }
                        },
                    )
                }
            }
        }
        // The footer is shown under every category, including the empty one.
        Text(
            stringResource(R.string.launch_parameters_footer),
            color = LauncherColors.textMuted, fontSize = 11.sp, lineHeight = 16.sp,
        )
    }
}

/**
 * Every read and write goes through this one file from Gow3Data.
 */
private fun configFile(ctx: Context): File =
    Gow3Data.config(ctx)

/**
 * Reads the whole file into a key-to-value map, which replaces the state wholesale.
 */
private fun loadIni(ctx: Context): Map<String, String> =
    Gow3Settings.read(configFile(ctx))

private fun saveUpdates(
    ctx: Context,
    saveFailedMsg: String,
    iniValues: MutableState<Map<String, String>>,
    updates: Map<String, String>,
) {
    // On a true result the file is reread, so the state shows what was actually written; on false
    // the old map stays and a short Toast reports the failure.
    if (Gow3Settings.update(configFile(ctx), updates)) iniValues.value = loadIni(ctx)
    else Toast.makeText(ctx, saveFailedMsg, Toast.LENGTH_SHORT).show()
}

/**
 * Validates one key and value against the parameter list for the given catalog and writes only
 * when both pass; every rejection returns quietly with no Toast.
 */
internal fun saveSettings(
    catalog: PatchCatalog?,
    ctx: Context,
    saveFailedMsg: String,
    iniValues: MutableState<Map<String, String>>,
    key: String,
    value: String,
) {
    // A key that is not in the catalog's parameter list is dropped.
    val param = LaunchParams.forCatalog(catalog).firstOrNull { it.key == key } ?: return
    // A disabled parameter, or a value matching none of its options, is dropped as well. For
    // example, with options "0" and "1", a value of "2" matches none and nothing is written.
    if (!param.enabled || param.options.none { it.value == value }) return
    // For patch settings, restart_unconfirmed is set to "0" in the same update call, so both keys
    // pass through one write.
    saveUpdates(
        ctx, saveFailedMsg, iniValues,
        if (LaunchParams.isPatchSetting(key)) mapOf(key to value, "restart_unconfirmed" to "0")
        else mapOf(key to value),
    )
}

/**
 * Each call builds a fresh GamePrefs and reads the current value, so refreshSettings always sees
 * the latest folders.
 */
private fun currentGameDir(ctx: Context): String? = GamePrefs(ctx).gameDir()
private fun currentUpdateDir(ctx: Context): String? = GamePrefs(ctx).updateDir()

@Composable
private fun CategoryTabs(selected: LaunchCategory, onSelect: (LaunchCategory) -> Unit) {
    // Horizontal scrolling lets the tabs run past the screen width instead of wrapping.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // There is one tab per category; the active one gets the primary background, bold text and
        // a stronger border.
        LaunchParams.categories().forEach { category ->
            val active = category == selected
            val text = if (active) LauncherColors.textPrimary else LauncherColors.textMuted
            Text(
                stringResource(category.titleRes),
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(if (active) LauncherColors.primary else LauncherColors.navSurface)
                    .border(1.dp, LauncherColors.accent.copy(alpha = if (active) 0.60f else 0.35f), RoundedCornerShape(20.dp))
                    .clickable { onSelect(category) }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = text,
                fontSize = 12.sp,
                fontWeight = if (active) FontWeight.Bold else FontWeight.SemiBold,
                letterSpacing = 0.4.sp,
            )
        }
    }
}

/**
 * Storage — two paths (Game + Update).
 */
@Composable
private fun StorageSection(
    gameDir: String?,
    updateDir: String?,
    identity: GameIdentityState,
    onChooseGame: () -> Unit,
    onChooseUpdate: () -> Unit,
) {
    // A load failure is split between the two rows: INVALID_UPDATE goes to the update row and
    // every other problem to the game row.
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        SectionLabel(stringResource(R.string.storage_section_title))
        // For example, Failed(INVALID_UPDATE) leaves gameProblem null, so the game row counts as
        // valid while the update row shows the problem.
        val gameProblem = (identity as? GameIdentityState.Failed)?.problem
            ?.takeIf { it != CatalogProblem.INVALID_UPDATE }
        // The game row's status is the problem message, else loading, else valid; it counts as
        // valid only when there is no game problem and loading has finished.
        StorageRow(
            label = stringResource(R.string.game_folder_label),
            path = gameDir,
            pathPlaceholder = stringResource(R.string.game_folder_not_selected),
            status = gameProblem?.let { stringResource(GameIdentity.problemMessageRes(it)) }
                ?: if (identity is GameIdentityState.Loading) stringResource(R.string.mods_loading)
                else stringResource(R.string.storage_valid),
            statusValid = gameProblem == null && identity !is GameIdentityState.Loading,
            desc = stringResource(R.string.storage_game_desc),
            onClick = onChooseGame,
        )
        val updateProblem = (identity as? GameIdentityState.Failed)?.problem
            ?.takeIf { it == CatalogProblem.INVALID_UPDATE }
        // The update row counts as valid only when identity is Ready and there is no update
        // problem, so Loading and the other failures are not valid.
        StorageRow(
            label = stringResource(R.string.update_folder_label),
            path = updateDir,
            pathPlaceholder = stringResource(R.string.update_folder_not_set),
            status = when {
                // With no update folder set, the status is the description text rather than a
                // validity message.
                updateDir == null -> stringResource(R.string.storage_update_desc)
                updateProblem != null -> stringResource(GameIdentity.problemMessageRes(updateProblem))
                identity is GameIdentityState.Ready -> stringResource(R.string.storage_valid)
                else -> stringResource(R.string.mods_loading)
            },
            statusValid = updateProblem == null && identity is GameIdentityState.Ready,
            desc = null,
            onClick = onChooseUpdate,
        )
    }
}

/** Folder row with label + path + status. */
@Composable
private fun StorageRow(
    label: String,
    path: String?,
    pathPlaceholder: String,
    status: String,
    statusValid: Boolean,
    desc: String?,
    onClick: () -> Unit,
) {
    // The whole row is clickable and opens the matching folder chooser.
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 2.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, color = LauncherColors.textMuted, fontSize = 13.sp)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The valid badge needs both a chosen path and a valid status.
                if (path != null && statusValid) {
                    Text(
                        stringResource(R.string.storage_valid),
                        modifier = Modifier
                            .clip(RoundedCornerShape(5.dp))
                            .background(LauncherColors.navSurface)
                            .border(1.dp, LauncherColors.accent.copy(alpha = 0.45f), RoundedCornerShape(5.dp))
                            .padding(horizontal = 5.dp, vertical = 2.dp),
                        color = LauncherColors.accent, fontSize = 9.sp,
                        fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp,
                    )
                }
                Text(
                    stringResource(R.string.change_button),
                    color = LauncherColors.accent, fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold, letterSpacing = 0.3.sp,
                )
            }
        }
        // Shows the placeholder when no path is chosen; long paths stay on one line and end in an
        // ellipsis.
        Text(
            path ?: pathPlaceholder,
            color = if (path != null) LauncherColors.textPrimary else LauncherColors.textMuted,
            fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // The description shows only before a path is chosen.
        if (desc != null && path == null) {
            Text(desc, color = LauncherColors.textMuted, fontSize = 11.sp, lineHeight = 16.sp)
        }
        // The status line shows only for a chosen path that is not valid, such as during loading
        // or after a problem.
        if (path != null && !statusValid) {
            Text(status, color = LauncherColors.textMuted, fontSize = 11.sp, lineHeight = 16.sp)
        }
    }
}

/** Row for manually importing the Lossless library. */
@Composable
private fun LosslessImportRow(installed: Boolean, onImport: () -> Unit) {
    // The label and colour reflect the installed flag, and the button hands off to onImport, which
    // runs the picker.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SectionLabel(stringResource(R.string.lossless_row_title))
        Row(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(LauncherColors.navSurface)
                .border(1.dp, LauncherColors.accent.copy(alpha = 0.35f), RoundedCornerShape(10.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When not installed, the text uses the accent colour to draw the eye to the missing
            // library.
            Text(
                if (installed) stringResource(R.string.lossless_row_installed)
                else stringResource(R.string.lossless_row_missing),
                modifier = Modifier.weight(1f),
                color = if (installed) LauncherColors.textPrimary else LauncherColors.accent.copy(alpha = 0.85f),
                fontSize = 12.sp, lineHeight = 16.sp,
            )
            // Only this button, not the whole row, starts the import.
            Text(
                stringResource(R.string.lossless_row_import),
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(LauncherColors.primary)
                    .clickable(onClick = onImport)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = LauncherColors.accent, fontSize = 12.sp,
                fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
            )
        }
    }
}
