/*
 * Lets the user pick a required game folder and an optional update folder, checks the game's
 * identity in the background, and keeps the confirm button locked until that check reports Ready.
 * Both folder paths are read from GamePrefs into Compose state. A preference listener rereads them
 * and bumps a counter. The counter keys a LaunchedEffect that reruns GameIdentity.load on the IO
 * dispatcher. EntryCard shows each path together with the check's status, and ConfirmButton plus a
 * hint line explain why confirmation is still locked.
 */
package com.welvelix.android.feature.firstrun

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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

import com.welvelix.android.R
import com.welvelix.android.core.settings.GamePrefs
import com.welvelix.android.data.CatalogProblem
import com.welvelix.android.data.model.GameIdentity
import com.welvelix.android.data.model.GameIdentityState
import com.welvelix.android.ui.components.LauncherColors

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * First-run setup screen with verification badges, confirmation lock
 * and live SharedPreferences refresh.
 */
@Composable
fun FirstRunScreen(
    onChooseGame: () -> Unit,
    onChooseUpdate: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The context supplies preference reads, the GamePrefs instance and the asset opener passed to
    // GameIdentity.load.
    val ctx = LocalContext.current
    // The initial value is read once, on first composition; later changes arrive only through the
    // preference listener below.
    var gameDir by remember { mutableStateOf(currentGameDir(ctx)) }
    var updateDir by remember { mutableStateOf(currentUpdateDir(ctx)) }
    // Starts as Loading, so the confirm button is locked until the first load finishes.
    var identity by remember { mutableStateOf<GameIdentityState>(GameIdentityState.Loading) }
    // Used only as a LaunchedEffect key: its value means nothing, but each increment restarts the
    // identity load.
    var refreshVersion by remember { mutableIntStateOf(0) }
    // Keyed on ctx so that one GamePrefs instance is kept, and the listener is registered on and
    // removed from that same instance.
    val prefs = remember(ctx) { GamePrefs(ctx) }
    // Registers once per prefs instance and unregisters on dispose or when prefs changes, so no
    // listener outlives the screen.
    DisposableEffect(prefs) {
        // Held in a local that onDispose captures, so the exact instance that was registered is
        // the one removed.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "game_dir" || key == "update_dir") {
                gameDir = currentGameDir(ctx)
                updateDir = currentUpdateDir(ctx)
                refreshVersion += 1
            }
        }
        prefs.raw.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.raw.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Runs on first composition with key 0. When a new key arrives, the load still running for the
    // old key is cancelled before this block starts again.
    LaunchedEffect(refreshVersion) {
        // Resetting to Loading first shows the loading text and relocks confirm while the new
        // paths are checked.
        identity = GameIdentityState.Loading
        // The blocking identity check runs on Dispatchers.IO, and its result is assigned back on
        // the effect's own dispatcher.
        identity = withContext(Dispatchers.IO) {
            // ctx.assets::open is passed as a function reference to AssetManager.open, which takes
            // an asset file name and returns an InputStream.
            GameIdentity.load(
                gameDir,
                updateDir,
                ctx.assets::open,
            )
        }
    }
    // Only Ready unlocks confirmation; Loading and Failed both keep it locked.
    val identityReady = identity is GameIdentityState.Ready

    // Layers from back to front: the cropped wallpaper, a gradient scrim, then the scrolling
    // content.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Wallpaper background
        Image(
            painterResource(R.drawable.bg_wallpaper),
            null,
            Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // A radial scrim over the wallpaper, going from 55% alpha at the centre to 85% at a radius
        // of 950 px.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.radialGradient(
                        listOf(
                            LauncherColors.backgroundTop.copy(alpha = 0.55f),
                            LauncherColors.backgroundBottom.copy(alpha = 0.85f),
                        ),
                        radius = 950f,
                    ),
                ),
        )

        // Centered content column, at most 520 dp wide: the cap comes before fillMaxSize, which
        // would otherwise fix the width to the screen's.
        Column(
            Modifier
                .widthIn(max = 520.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 48.dp)
                .align(Alignment.TopCenter),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Spacers add to the column's 16 dp spacing: this one plus a 16 dp gap puts 28 dp
            // above the title.
            Spacer(Modifier.height(12.dp))
            Text(
                stringResource(R.string.first_run_title),
                color = LauncherColors.textPrimary,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Serif,
                letterSpacing = 1.sp,
            )
            Text(
                stringResource(R.string.first_run_subtitle),
                color = LauncherColors.textMuted,
                fontSize = 13.sp,
                lineHeight = 19.sp,
            )
            // Subtitle to card: 16 dp gap, 12 dp spacer, 16 dp gap, 44 dp in total.
            Spacer(Modifier.height(12.dp))

            // Game Folder card (primary)
            EntryCard(
                title = stringResource(R.string.first_run_game_folder),
                tag = stringResource(R.string.first_run_required),
                tagHighlighted = true,
                path = gameDir,
                desc = null,
                identity = identity,
                onClick = onChooseGame,
            )

            // Update Folder card (auxiliary)
            EntryCard(
                title = stringResource(R.string.first_run_update_folder),
                tag = stringResource(R.string.first_run_optional),
                tagHighlighted = false,
                path = updateDir,
                desc = stringResource(R.string.first_run_update_desc),
                identity = null,
                onClick = onChooseUpdate,
            )

            // Another 44 dp of separation (16 + 12 + 16) sits between the update card and the
            // confirm button.
            Spacer(Modifier.height(12.dp))

            // Enabled exactly when the identity state is Ready.
            ConfirmButton(enabled = identityReady, onConfirm = onConfirm)
            // The hint appears only while confirmation is locked.
            if (!identityReady) {
                // Explain the disabled confirm button through the
                // verification status instead of leaving the user with
                // a dead button and no reason.
                val lockedState = identity
                // The hint text depends on the current state, captured in a local so the smart
                // cast on Failed holds.
                Text(
                    text = when {
                        // A Failed state with a specific problem shows that problem's message.
                        // NO_GAME, Loading and every other case fall back to the generic locked
                        // text.
                        lockedState is GameIdentityState.Failed &&
                            lockedState.problem != CatalogProblem.NO_GAME ->
                            stringResource(
                                GameIdentity.problemMessageRes(lockedState.problem),
                            )
                        else -> stringResource(R.string.first_run_confirm_locked)
                    },
                    color = LauncherColors.textMuted,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                )
            }
        }
    }
}

/**
 * Draws a clickable card with a title, a tag badge, the path or a placeholder, an optional
 * description and identity feedback; passing a null identity shows no feedback, as the update card
 * does.
 */
@Composable
private fun EntryCard(
    title: String,
    tag: String,
    tagHighlighted: Boolean,
    path: String?,
    desc: String?,
    identity: GameIdentityState?,
    onClick: () -> Unit,
) {
    // Clipping comes before background and clickable, so both the fill and the ripple follow the
    // 14 dp rounded corners.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(LauncherColors.surface)
            .border(
                BorderStroke(1.dp, LauncherColors.accent.copy(alpha = 0.5f)),
                RoundedCornerShape(14.dp),
            )
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Title row + tag badge
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Title and tag sit at opposite ends of the row because of SpaceBetween.
            Text(
                title,
                color = LauncherColors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Serif,
            )
            // Highlighting switches the tag's text to the accent colour and raises its border
            // alpha from 0.20 to 0.5.
            Text(
                tag,
                color = if (tagHighlighted) LauncherColors.accent else LauncherColors.textMuted,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.8.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(LauncherColors.navSurface)
                    .border(
                        BorderStroke(
                            1.dp,
                            LauncherColors.accent.copy(
                                alpha = if (tagHighlighted) 0.5f else 0.20f,
                            ),
                        ),
                        RoundedCornerShape(6.dp),
                    )
                    .padding(horizontal = 6.dp, vertical = 3.dp),
            )
        }
        // Path
        val effectivePath = path ?: stringResource(R.string.first_run_tap_to_select)
        // A null path shows the muted placeholder text instead, and a long path is cut at two
        // lines.
        Text(
            effectivePath,
            color = if (path != null) LauncherColors.textPrimary else LauncherColors.textMuted,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
        )
        // Description (only update card)
        if (desc != null) {
            // Shown only when a description is passed.
            Text(desc, color = LauncherColors.textMuted, fontSize = 11.sp, lineHeight = 16.sp)
        }

        // Failed and Loading feedback appears only once a path is set, so an empty card stays
        // quiet; Ready badges appear regardless of the path.
        when (identity) {
            is GameIdentityState.Ready -> Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The catalog is read with safe calls, so a null catalog puts the literal word
                // null into the badge text.
                FeedbackBadge("TITLE ${identity.catalog?.titleId}")
                FeedbackBadge("VER ${identity.catalog?.appVersion}")
            }
            is GameIdentityState.Failed -> if (path != null) {
                Text(
                    text = stringResource(
                        GameIdentity.problemMessageRes(identity.problem),
                    ),
                    color = LauncherColors.textMuted,
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                )
            }
            // Loading is matched as a value rather than with is.
            GameIdentityState.Loading -> if (path != null) {
                Text(
                    text = stringResource(R.string.mods_loading),
                    color = LauncherColors.textMuted,
                    fontSize = 11.sp,
                )
            }
            // A null identity means the caller asked for no verification feedback.
            null -> Unit
        }
    }
}

/**
 * A pill badge like EntryCard's tag, but with a larger font, more padding and accent-coloured
 * text.
 */
@Composable
private fun FeedbackBadge(text: String) {
    Text(
        text,
        color = LauncherColors.accent,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.6.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(LauncherColors.navSurface)
            .border(
                BorderStroke(1.dp, LauncherColors.accent.copy(alpha = 0.45f)),
                RoundedCornerShape(6.dp),
            )
            .padding(horizontal = 8.dp, vertical = 4.dp),
    )
}

/**
 * A 64 dp tall button. When disabled, it loses its gradient, dims its border to 25% alpha and text
 * to muted, and ignores taps through clickable's enabled flag.
 */
@Composable
private fun ConfirmButton(enabled: Boolean, onConfirm: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .height(64.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(
                if (enabled) {
                    // A three-stop light, dark, light blue gradient running diagonally, using
                    // linearGradient's default start and end points.
                    Brush.linearGradient(
                        listOf(
                            Color(0xFF1F5FA8),
                            Color(0xFF143E73),
                            Color(0xFF1F5FA8),
                        ),
                    )
                } else {
                    // Two equal stops give a flat navSurface fill while keeping both branches of
                    // the type Brush.
                    Brush.linearGradient(
                        listOf(LauncherColors.navSurface, LauncherColors.navSurface),
                    )
                },
            )
            .border(
                BorderStroke(
                    1.dp,
                    LauncherColors.accent.copy(alpha = if (enabled) 1f else 0.25f),
                ),
                RoundedCornerShape(12.dp),
            )
            .clickable(enabled = enabled, onClick = onConfirm)
            .padding(vertical = 10.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The label colour follows the enabled flag, matching the border and background.
        Text(
            stringResource(R.string.first_run_confirm),
            color = if (enabled) LauncherColors.textPrimary else LauncherColors.textMuted,
            fontSize = 20.sp,
            fontWeight = FontWeight.Black,
            fontFamily = FontFamily.Serif,
            letterSpacing = 1.2.sp,
        )
    }
}

/**
 * Each call builds a fresh GamePrefs and reads the value stored at that moment; it is used both
 * for the initial state and inside the change listener.
 */
private fun currentGameDir(ctx: Context): String? = GamePrefs(ctx).gameDir()
private fun currentUpdateDir(ctx: Context): String? = GamePrefs(ctx).updateDir()
