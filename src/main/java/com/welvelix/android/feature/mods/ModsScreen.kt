/*
 * Shows the game's patch catalog as grouped on/off switches and saves each toggle on a background
 * thread. A revision counter drives everything: preference changes to the game or update folder,
 * each resume and the retry button all bump it, which restarts the load effect. Loading reads the
 * catalog and its ini in one call and fills either the catalog state or a problem that picks an
 * error message. While a load runs, only a spinner is drawn. Each toggle runs a save and, on
 * success, swaps in the returned ini, from which the checked switches are derived.
 */
package com.welvelix.android.feature.mods

import android.content.SharedPreferences
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.welvelix.android.R
import com.welvelix.android.core.settings.GamePrefs
import com.welvelix.android.data.CatalogProblem
import com.welvelix.android.data.GamePatch
import com.welvelix.android.data.PatchCatalog
import com.welvelix.android.data.PatchCatalogException
import com.welvelix.android.data.PatchGroup
import com.welvelix.android.ui.components.ActionButton
import com.welvelix.android.ui.components.EmptyState
import com.welvelix.android.ui.components.LauncherColors
import com.welvelix.android.ui.components.ScreenColumn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ModsScreen() {
    val context = LocalContext.current
    // Remembered per context so the same GamePrefs instance, and therefore the same key for the
    // effect below, survives recompositions.
    val prefs = remember(context) { GamePrefs(context) }
    // Only ever incremented; its value carries no meaning except that any change cancels the
    // running load and starts a new one.
    var revision by remember { mutableIntStateOf(0) }
    var catalog by remember { mutableStateOf<PatchCatalog?>(null) }
    var ini by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var loading by remember { mutableStateOf(true) }
    // True from the moment a toggle is accepted until its save finishes, and it disables every
    // switch so saves from this screen never overlap.
    var saving by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<CatalogProblem?>(null) }
    // String resource id for a one-line status message, or null to hide it.
    var notice by remember { mutableStateOf<Int?>(null) }
    val scope = rememberCoroutineScope()
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Keyed on prefs and lifecycle so both hooks move to new instances, and PrefsObserverDisposable
    // removes them when the screen leaves.
    DisposableEffect(prefs, lifecycle) {
        // Only these two keys reload the catalog; changes to any other preference are ignored, and
        // a null key never matches.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "game_dir" || key == "update_dir") {
                revision++
            }
        }
        // An observer added while the screen is already resumed is brought up to the current
        // state, so it gets ON_RESUME right away and triggers one extra reload besides the initial
        // one.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                revision++
            }
        }
        prefs.raw.registerOnSharedPreferenceChangeListener(listener)
        lifecycle.addObserver(observer)
        PrefsObserverDisposable(prefs, listener, lifecycle, observer)
    }

    // Restarted on every revision change, which cancels a load still in flight so only the newest
    // result is written to state.
    LaunchedEffect(revision) {
        // Catalog, problem and notice are cleared first so the spinner shows and a stale error or
        // saved message cannot linger; ini keeps its old value until a load succeeds.
        loading = true
        catalog = null
        problem = null
        notice = null
        val result = withContext(Dispatchers.IO) {
            // loadModsCatalog's runCatching sits inside withContext, so cancellation still
            // propagates while catalog and ini read errors become a problem. The catalog and its
            // ini are read in one pass so the selection always matches the catalog it came from.
            loadModsCatalog(context, prefs)
        }
        result.onSuccess { loaded ->
            catalog = loaded.first
            ini = loaded.second
        }.onFailure { error ->
            problem = (error as? PatchCatalogException)?.problem ?: CatalogProblem.READ_FAILED
        }
        loading = false
    }

    ScreenColumn {
        Text(
            stringResource(R.string.mods_title),
            color = LauncherColors.textPrimary,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.SansSerif,
        )
        Text(
            stringResource(R.string.mods_description),
            color = LauncherColors.textMuted,
            fontSize = 13.sp,
            lineHeight = 19.sp,
        )
        notice?.let { message ->
            Text(
                stringResource(message),
                color = LauncherColors.accent,
                fontSize = 12.sp,
            )
        }

        // Returning from the ScreenColumn lambda skips the rest of its content, so the spinner and
        // its label are all that is drawn while loading.
        if (loading) {
            CircularProgressIndicator(color = LauncherColors.accent)
            Text(stringResource(R.string.mods_loading), color = LauncherColors.textMuted)
            return@ScreenColumn
        }
        problem?.let { current ->
            val message = when (current) {
                CatalogProblem.NO_GAME -> R.string.mods_no_game
                CatalogProblem.INVALID_GAME -> R.string.mods_invalid_game
                CatalogProblem.INVALID_UPDATE -> R.string.mods_invalid_update
                CatalogProblem.UNSUPPORTED -> R.string.mods_unsupported
                CatalogProblem.VERSION -> R.string.mods_version
                else -> R.string.mods_read_failed
            }
            EmptyState(
                stringResource(R.string.mods_unavailable),
                stringResource(message),
            )
            // Retry only bumps revision and lets the load effect do the work.
            ActionButton(
                stringResource(R.string.mods_retry),
                false,
            ) { revision++ }
            return@ScreenColumn
        }

        // With loading done and no problem, the catalog is normally set; if it is null the screen
        // just stops after the header texts.
        val current = catalog ?: return@ScreenColumn
        // Computed on every recomposition from the current catalog and ini, so a successful save
        // that replaces ini flips the switches without any other bookkeeping.
        val selected = current.selected(ini)
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = LauncherColors.navSurface,
            border = BorderStroke(1.dp, LauncherColors.accent.copy(alpha = 0.35f)),
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    "${current.titleId} · ${current.appVersion}",
                    color = LauncherColors.accent,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    stringResource(R.string.mods_count, current.patches.size, selected.size),
                    color = LauncherColors.textPrimary,
                    fontSize = 13.sp,
                )
                Text(
                    stringResource(R.string.mods_next_launch),
                    color = LauncherColors.textMuted,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
            }
        }

        // Groups appear in enum declaration order, and each group lists only its own patches, so
        // with only FIX and EFFECT patches just those two headers are drawn.
        PatchGroup.entries.forEach { group ->
            val groupPatches = current.patches.filter { it.group == group }
            if (groupPatches.isEmpty()) return@forEach
            // This when has no else, so adding a PatchGroup entry fails to compile until it gets a
            // title here.
            val title = when (group) {
                PatchGroup.RESOLUTION -> R.string.mods_group_resolution
                PatchGroup.FRAME_RATE -> R.string.mods_group_fps
                PatchGroup.VIDEO -> R.string.mods_group_video
                PatchGroup.FIX -> R.string.mods_group_fixes
                PatchGroup.EFFECT -> R.string.mods_group_effects
            }
            Text(
                stringResource(title),
                color = LauncherColors.accent,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // These two groups only get an explanatory note; this screen does not turn off other
            // switches itself, and it shows whatever selection the save returns.
            if (group == PatchGroup.RESOLUTION || group == PatchGroup.FRAME_RATE) {
                Text(
                    stringResource(R.string.mods_exclusive),
                    color = LauncherColors.textMuted,
                    fontSize = 12.sp,
                )
            }
            groupPatches.forEach { patch ->
                val checked = selected.contains(patch.name)
                PatchCard(
                    patch = patch,
                    checked = checked,
                    enabled = !saving,
                    onToggle = { enabled ->
                        saving = true
                        notice = null
                        scope.launch {
                            val result = withContext(Dispatchers.IO) {
                                // current is the catalog captured when this card was composed,
                                // which is why the result is checked against the catalog shown now
                                // before it is applied.
                                toggleModResult(current, context, patch, enabled, prefs)
                            }
                            result.onSuccess { updated ->
                                // Only apply the saved selection if the same catalog is still shown.
                                if (catalog?.selectionKey == current.selectionKey) {
                                    ini = updated
                                }
                                // The saved notice is shown even when the returned ini is
                                // discarded because another catalog was loaded meanwhile.
                                notice = R.string.mods_saved
                            }.onFailure {
                                notice = R.string.settings_save_failed
                            }
                            // Cleared after either outcome so the switches become usable again.
                            saving = false
                        }
                    },
                )
            }
        }
    }
}

/**
 * Draws one patch as a card with its name, a validation label and a switch that reports the
 * requested new state to onToggle.
 */
@Composable
private fun PatchCard(
    patch: GamePatch,
    checked: Boolean,
    enabled: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    var details by remember(patch.name) { mutableStateOf(false) }
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = LauncherColors.surface,
        border = BorderStroke(
            1.dp,
            LauncherColors.accent.copy(alpha = if (checked) 0.65f else 0.2f),
        ),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    Text(
                        patch.displayName,
                        color = LauncherColors.textPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Any validation value not listed, including an unknown one, falls back to the
                    // legacy label.
                    val label = when (patch.validation) {
                        "android-videoout-verified" -> R.string.mods_verified_device
                        "offline-matched" -> R.string.mods_verified_offline
                        "pending-title-sample" -> R.string.mods_pending_sample
                        else -> R.string.mods_legacy
                    }
                    Text(stringResource(label), color = LauncherColors.textMuted, fontSize = 11.sp)
                }
                Switch(
                    checked = checked,
                    onCheckedChange = onToggle,
                    enabled = enabled,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = LauncherColors.accent,
                        checkedTrackColor = LauncherColors.primary,
                    ),
                    modifier = Modifier.semantics {
                        contentDescription = patch.displayName
                    },
                )
            }
        }
    }
}
