/*
 * Builds the launcher's root screen, which picks a side-rail layout or a bottom-bar layout from
 * the available width and shows one of four tab screens beside or above that navigation. Two
 * saveable state holders are created once in LauncherScreen and shared by both layouts: the
 * selected tab, stored as an enum ordinal, and the Settings sub-category, stored as an enum name.
 * Navigation items write the tab ordinal through callbacks, and openSettings writes both values so
 * Home can jump straight into a given Settings category. TabContent reads the current tab and
 * routes the shared managers and callbacks to the matching screen, drawn over a common wallpaper
 * background.
 */
package com.welvelix.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welvelix.android.R
import com.welvelix.android.data.model.LaunchCategory
import com.welvelix.android.data.session.LogManager
import com.welvelix.android.data.session.LosslessDllManager
import com.welvelix.android.data.session.SaveManager
import com.welvelix.android.feature.about.AboutScreen
import com.welvelix.android.feature.home.HomeScreen
import com.welvelix.android.feature.mods.ModsScreen
import com.welvelix.android.feature.settings.SettingsScreen
import com.welvelix.android.ui.components.LauncherColors

/** Width threshold (dp) at or above which the layout switches from bottom-nav to side rail. */
private val WIDE_BREAKPOINT = 600.dp

/**
 * Root launcher composition.
 *
 * Uses [BoxWithConstraints] to detect available width and swap between:
 *  - **Wide** (≥ 600 dp): vertical icon side-rail on the left, content fills the rest.
 *  - **Compact** (< 600 dp): bottom navigation bar, content fills the rest.
 *
 * Tab selection is persisted across rotations via [rememberSaveable].
 */
@Composable
fun LauncherScreen(
    onStartGame: () -> Unit,
    losslessDlls: LosslessDllManager,
    onGetFromSteam: ((Boolean, String) -> Unit) -> Unit,
    onChooseGameFolder: () -> Unit,
    onChooseUpdateFolder: () -> Unit,
    saves: SaveManager,
    logs: LogManager,
    onChangeLanguage: (String) -> Unit,
) {
    // Persists across configuration changes (rotation).
    val selectedTab = rememberSaveable { mutableIntStateOf(LauncherTab.HOME.ordinal) }

    // Settings sub-category, persisted as LaunchCategory.name.
    val settingsCategory = rememberSaveable { mutableStateOf(LaunchCategory.DEFAULT.name) }
    // The tab is saved as a plain Int ordinal, because an Int survives rememberSaveable without a
    // custom saver; indexing entries turns it back into the enum on every recomposition.
    val tab = LauncherTab.entries[selectedTab.intValue]

    // BoxWithConstraints exposes the incoming maxWidth, so the layout branch is chosen again
    // whenever the constraints change, for example after rotation, while the saved tab and
    // category carry over unchanged.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Inclusive comparison: a 599.dp width gives the compact bottom bar, and exactly 600.dp
        // gives the side rail.
        val wide = maxWidth >= WIDE_BREAKPOINT

        // Both branches pass the same state holders and callbacks, so crossing the breakpoint
        // swaps only the navigation chrome and never resets the user's place.
        if (wide) {
            // ── Landscape / wide layout: side rail ──────────────────────────
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Selecting an item writes only the ordinal; the state write triggers
                // recomposition, which re-derives tab above and highlights the new item.
                SideRail(
                    selectedTab = tab,
                    onTabSelected = { selectedTab.intValue = it.ordinal },
                )
                // Vertical divider
                Spacer(
                    Modifier
                        .fillMaxHeight()
                        .width(1.dp)
                        .background(LauncherColors.accent.copy(alpha = 0.2f)),
                )
                // weight(1f) gives the content all the width left after the 84.dp rail and the
                // 1.dp divider.
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Children of a Box are drawn in order, so the wallpaper must come first for
                    // TabContent to be painted on top of it.
                    ScreenBackground()
                    // The two Home callbacks are built here because they need the local state
                    // holders; each preselects one Settings category before switching to the
                    // Settings tab.
                    TabContent(
                        tab = tab,
                        wide = true,
                        settingsCategory = settingsCategory.value,
                        onStartGame = onStartGame,
                        losslessDlls = losslessDlls,
                        onGetFromSteam = onGetFromSteam,
                        onChooseGameFolder = onChooseGameFolder,
                        onChooseUpdateFolder = onChooseUpdateFolder,
                        saves = saves,
                        logs = logs,
                        onChangeLanguage = onChangeLanguage,
                        onOpenStorageCategory = {
                            openSettings(settingsCategory, selectedTab, LaunchCategory.GENERAL)
                        },
                        onManageDrivers = {
                            openSettings(settingsCategory, selectedTab, LaunchCategory.DRIVER)
                        },
                    )
                }
            }
        } else {
            // ── Portrait / compact layout: bottom nav ───────────────────────
            Scaffold(
                bottomBar = {
                    BottomNavigation(
                        selectedTab = tab,
                        onTabSelected = { selectedTab.intValue = it.ordinal },
                    )
                },
                containerColor = Color.Transparent,
            ) { innerPadding ->
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // This Box is padded by the Scaffold's innerPadding, so the wallpaper ends
                    // above the bottom bar instead of running underneath it.
                    ScreenBackground()
                    TabContent(
                        tab = tab,
                        wide = false,
                        settingsCategory = settingsCategory.value,
                        onStartGame = onStartGame,
                        losslessDlls = losslessDlls,
                        onGetFromSteam = onGetFromSteam,
                        onChooseGameFolder = onChooseGameFolder,
                        onChooseUpdateFolder = onChooseUpdateFolder,
                        saves = saves,
                        logs = logs,
                        onChangeLanguage = onChangeLanguage,
                        onOpenStorageCategory = {
                            openSettings(settingsCategory, selectedTab, LaunchCategory.GENERAL)
                        },
                        onManageDrivers = {
                            openSettings(settingsCategory, selectedTab, LaunchCategory.DRIVER)
                        },
                    )
                }
            }
        }
    }
}

/**
 * Sets the persisted settings sub-category to [category] and switches the
 * selected tab to Settings.
 */
private fun openSettings(
    settingsCategory: MutableState<String>,
    selectedTab: MutableIntState,
    category: LaunchCategory,
) {
    // Both writes happen inside the click handler, before the next recomposition, so the Settings
    // tab is composed with the new category name already in place.
    settingsCategory.value = category.name
    selectedTab.intValue = LauncherTab.SETTINGS.ordinal
}

/**
 * Full-bleed wallpaper with a radial tint on top that keeps content legible.
 * `ContentScale.Crop` keeps the image cover-fit on any aspect ratio.
 */
@Composable
private fun ScreenBackground() {
    // A null contentDescription marks the wallpaper as decorative, so accessibility services skip
    // it.
    Image(
        painter = painterResource(R.drawable.bg_wallpaper),
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop,
    )
    // With no center given, the gradient is centered in the box, and the radius of 950f is in
    // pixels, not dp. Past that distance the default clamp tiling repeats the bottom color at 0.85
    // alpha, so on a large screen the corners get the darkest tint.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.radialGradient(
                    colors = listOf(
                        LauncherColors.backgroundTop.copy(alpha = 0.55f),
                        LauncherColors.backgroundBottom.copy(alpha = 0.85f),
                    ),
                    radius = 950f,
                ),
            ),
    )
}

/** Routes to the correct screen composable based on selected tab. */
@Composable
private fun TabContent(
    tab: LauncherTab,
    wide: Boolean,
    settingsCategory: String,
    onStartGame: () -> Unit,
    losslessDlls: LosslessDllManager,
    onGetFromSteam: ((Boolean, String) -> Unit) -> Unit,
    onChooseGameFolder: () -> Unit,
    onChooseUpdateFolder: () -> Unit,
    saves: SaveManager,
    logs: LogManager,
    onChangeLanguage: (String) -> Unit,
    onOpenStorageCategory: () -> Unit,
    onManageDrivers: () -> Unit,
) {
    // The when covers every LauncherTab entry, so adding a tab needs a branch here as well as new
    // items in BottomNavigation and SideRail.
    when (tab) {
        // Only Home receives the wide flag, so it is the only screen whose layout can vary with
        // the breakpoint.
        LauncherTab.HOME -> HomeScreen(
            onStartGame = onStartGame,
            losslessDlls = losslessDlls,
            onGetFromSteam = onGetFromSteam,
            onOpenStorageCategory = onOpenStorageCategory,
            onManageDrivers = onManageDrivers,
            saves = saves,
            wide = wide,
        )
        // The category name saved by openSettings is converted back to a LaunchCategory here, on
        // every composition of the Settings tab.
        LauncherTab.SETTINGS -> SettingsScreen(
            initialCategory = LaunchCategory.fromSaved(settingsCategory),
            losslessDlls = losslessDlls,
            onChooseGameFolder = onChooseGameFolder,
            onChooseUpdateFolder = onChooseUpdateFolder,
            onChangeLanguage = onChangeLanguage,
        )
        LauncherTab.MODS -> ModsScreen()
        // About receives the same saves and logs instances that Home and the caller hold; nothing
        // is copied at this level.
        LauncherTab.ABOUT -> AboutScreen(saves = saves, logs = logs)
    }
}

// ─── Compact bottom navigation bar ──────────────────────────────────────────

@Composable
private fun BottomNavigation(
    selectedTab: LauncherTab,
    onTabSelected: (LauncherTab) -> Unit,
) {
    // Centered with padding so the bar looks like a pill with margins rather than
    // edge-to-edge.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(LauncherColors.backgroundBottom),
        contentAlignment = Alignment.Center,
    ) {
        // Modifier order builds the pill: the first background and padding paint a 20.dp by 12.dp
        // margin in the page color, then the clip, navSurface fill and border follow the 28.dp
        // rounded shape inside it, and the last 4.dp padding keeps the items off the border.
        // widthIn caps the pill at 420.dp on compact screens that are wider than that.
        Row(
            modifier = Modifier
                .widthIn(max = 420.dp)
                .background(LauncherColors.backgroundBottom)
                .padding(horizontal = 20.dp, vertical = 12.dp)
                .clip(RoundedCornerShape(28.dp))
                .background(LauncherColors.navSurface)
                .border(1.dp, LauncherColors.accent.copy(alpha = 0.35f), RoundedCornerShape(28.dp))
                .padding(4.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // NavItem is a RowScope extension using weight(1f), so the four items split the pill's
            // inner width into equal quarters whatever their label lengths.
            NavItem(LauncherTab.HOME, selectedTab == LauncherTab.HOME, stringResource(R.string.nav_home), "⌂", onTabSelected)
            NavItem(LauncherTab.SETTINGS, selectedTab == LauncherTab.SETTINGS, stringResource(R.string.nav_settings), "⚙", onTabSelected)
            NavItem(LauncherTab.MODS, selectedTab == LauncherTab.MODS, stringResource(R.string.nav_mods), "☰", onTabSelected)
            NavItem(LauncherTab.ABOUT, selectedTab == LauncherTab.ABOUT, stringResource(R.string.nav_about), "ⓘ", onTabSelected)
        }
    }
}

// ─── Wide side-rail navigation ──────────────────────────────────────────────

@Composable
private fun SideRail(
    selectedTab: LauncherTab,
    onTabSelected: (LauncherTab) -> Unit,
) {
    // The column is fixed at 84.dp wide, and its four 56.dp items plus three 10.dp spacers form a
    // 254.dp block centered vertically in the remaining height.
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .width(84.dp)
            .background(LauncherColors.backgroundBottom)
            .padding(vertical = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Each item computes its own selected flag by comparing against the current tab, so
        // exactly one item is highlighted at a time.
        RailItem(LauncherTab.HOME, selectedTab == LauncherTab.HOME, stringResource(R.string.nav_home), "⌂", onTabSelected)
        Spacer(Modifier.height(10.dp))
        RailItem(LauncherTab.SETTINGS, selectedTab == LauncherTab.SETTINGS, stringResource(R.string.nav_settings), "⚙", onTabSelected)
        Spacer(Modifier.height(10.dp))
        RailItem(LauncherTab.MODS, selectedTab == LauncherTab.MODS, stringResource(R.string.nav_mods), "☰", onTabSelected)
        Spacer(Modifier.height(10.dp))
        RailItem(LauncherTab.ABOUT, selectedTab == LauncherTab.ABOUT, stringResource(R.string.nav_about), "ⓘ", onTabSelected)
    }
}

/**
 * A fixed 64 × 56 dp rail cell. It shows a primary fill and an accent border when selected, and a
 * transparent fill and border otherwise.
 */
@Composable
private fun RailItem(
    tab: LauncherTab,
    selected: Boolean,
    label: String,
    icon: String,
    onTabSelected: (LauncherTab) -> Unit,
) {
    // clip comes before background and clickable, so both the fill and the press indication follow
    // the 18.dp rounded corners instead of the square bounds.
    Column(
        modifier = Modifier
            .width(64.dp)
            .height(56.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(if (selected) LauncherColors.primary else Color.Transparent)
            .border(
                1.dp,
                LauncherColors.accent.copy(alpha = if (selected) 0.6f else 0f),
                RoundedCornerShape(18.dp),
            )
            .clickable { onTabSelected(tab) },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Setting lineHeight equal to fontSize keeps the icon glyph's line tight, which helps the
        // icon and label fit in the fixed 56.dp cell height.
        Text(
            text = icon,
            color = if (selected) LauncherColors.textPrimary else LauncherColors.textMuted,
            fontSize = 17.sp,
            lineHeight = 17.sp,
        )
        // maxLines = 1 stops a long localized label from wrapping; extra text is clipped instead
        // of pushing the cell taller.
        Text(
            text = label,
            color = if (selected) LauncherColors.textPrimary else LauncherColors.textMuted,
            fontSize = 9.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            letterSpacing = 0.3.sp,
            maxLines = 1,
        )
    }
}

// ─── Bottom nav item (horizontal, weighted) ─────────────────────────────────

@Composable
private fun RowScope.NavItem(
    tab: LauncherTab,
    selected: Boolean,
    label: String,
    icon: String,
    onTabSelected: (LauncherTab) -> Unit,
) {
    // Unlike RailItem, this cell has no border and no fixed width. Its width comes from the shared
    // row weight, and only the 48.dp height is fixed.
    Column(
        modifier = Modifier
            .weight(1f)
            .height(48.dp)
            .clip(RoundedCornerShape(26.dp))
            .background(if (selected) LauncherColors.primary else Color.Transparent)
            .clickable { onTabSelected(tab) },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon and label styling matches RailItem, so a tab keeps the same look when the
        // layout switches at the breakpoint.
        Text(
            text = icon,
            color = if (selected) LauncherColors.textPrimary else LauncherColors.textMuted,
            fontSize = 17.sp,
            lineHeight = 17.sp,
        )
        // Bold versus Medium weight is the only typographic change on selection; the size stays
        // 9.sp, so selecting an item does not change its height.
        Text(
            text = label,
            color = if (selected) LauncherColors.textPrimary else LauncherColors.textMuted,
            fontSize = 9.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            letterSpacing = 0.3.sp,
            maxLines = 1,
        )
    }
}
