/*
 * Renders three Home-screen controls that read the current launch settings map (ini) and report
 * choices through callbacks instead of writing settings themselves. PresetSegmented turns the
 * catalog of a Ready game identity into a row of resolution segments and highlights the one that
 * matches ini. DriverSelector shows the chosen driver on a card and opens a bottom sheet with a
 * system default and every valid entry; a local remembered flag decides whether the sheet is open.
 * FpsLimitRow shows the fps_limit parameter and offers its options in a dropdown, with an info
 * dialog. Highlights and labels come from the ini passed in, so a new choice shows only after the
 * caller updates that map.
 */
package com.welvelix.android.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.BorderStroke
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welvelix.android.R
import com.welvelix.android.data.driver.DriverEntry
import com.welvelix.android.data.driver.DriverManager
import com.welvelix.android.data.model.GameIdentityState
import com.welvelix.android.data.model.LaunchParams
import com.welvelix.android.data.model.MobilePreset
import com.welvelix.android.data.model.MobilePresets
import com.welvelix.android.feature.settings.ParamInfoDialog
import com.welvelix.android.ui.components.LauncherColors
import com.welvelix.android.ui.components.SectionLabel

@Composable
fun PresetSegmented(identity: GameIdentityState, ini: Map<String, String>, apply: (MobilePreset) -> Unit) {
    // Only a Ready identity carries a catalog. Any other state gives null, and that null is still
    // passed to MobilePresets.
    val catalog = (identity as? GameIdentityState.Ready)?.catalog
    val presets = MobilePresets.available(catalog)
    // current is what MobilePresets.matching returns for this catalog and ini. Each preset is
    // compared to it by equality to pick the highlighted segment, so null highlights no segment.
    val current = MobilePresets.matching(catalog, ini)

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionLabel(stringResource(R.string.mobile_preset_title))
        // Loading is checked before emptiness, so a loading identity always shows the loading bar,
        // whatever presets holds.
        when {
            identity is GameIdentityState.Loading -> DisabledBar(stringResource(R.string.mods_loading))
            presets.isEmpty() -> DisabledBar(stringResource(R.string.preset_disabled_no_catalog))
            else -> {
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(LauncherColors.navSurface)
                        .border(BorderStroke(1.dp, LauncherColors.accent.copy(alpha = 0.35f)),
                            RoundedCornerShape(10.dp)),
                ) {
                    // Every segment has weight 1f, so the row is split evenly; three presets each
                    // get a third of the width left after the two 1 dp dividers. Tapping a segment
                    // calls apply even when that preset is already selected.
                    presets.forEachIndexed { index, preset ->
                        val selected = preset == current
                        Text(
                            preset.resolution,
                            modifier = Modifier.weight(1f)
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (selected) LauncherColors.primary else Color.Transparent)
                                .clickable { apply(preset) }
                                .padding(vertical = 12.dp),
                            color = if (selected) LauncherColors.textPrimary else LauncherColors.textMuted,
                            fontSize = 13.sp,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                        )
                        // Dividers go only between segments: n presets get n - 1 dividers, and
                        // none follows the last one.
                        if (index < presets.lastIndex) {
                            Box(
                                modifier = Modifier.width(1.dp).height(36.dp)
                                    .background(LauncherColors.accent.copy(alpha = 0.2f)),
                            )
                        }
                    }
                }
                // A custom setup gets an accent-tinted caption. A matched preset gets its own label
                // in the muted colour.
                val caption = current?.let { stringResource(it.labelRes) }
                    ?: stringResource(R.string.preset_caption_custom)
                // The caption has no fixed height, so its line count can change the card's height
                // as the text switches between a preset label and the custom caption.
                Text(
                    caption,
                    color = if (current != null) LauncherColors.textMuted
                    else LauncherColors.accent.copy(alpha = 0.8f),
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                )
            }
        }
    }
}

/**
 * A static, non-clickable bar shown in place of the segment row while loading or when there are no
 * presets. Its border is fainter than the active row's (alpha 0.2 against 0.35).
 */
@Composable
private fun DisabledBar(text: String) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(LauncherColors.navSurface)
            .border(BorderStroke(1.dp, LauncherColors.accent.copy(alpha = 0.2f)),
                RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 12.dp),
        color = LauncherColors.textMuted,
        fontSize = 13.sp,
        lineHeight = 16.sp,
    )
}

// ---- Graphics driver selector (Home card + picker sheet) ----

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DriverSelector(
    identity: GameIdentityState,
    ini: Map<String, String>,
    entries: List<DriverEntry>,
    onSelect: (String?) -> Unit,
    onManageDrivers: () -> Unit,
) {
    // The card opens the sheet only for a Ready identity. In any other state the name turns muted
    // and the footer asks for a game folder instead.
    val enabled = identity is GameIdentityState.Ready
    // Invalid entries are dropped before both the lookup and the sheet list. A saved id that
    // points at an invalid or absent entry resolves to null and is shown as the system driver.
    val valid = entries.filter { it.valid }
    val selectedId = DriverManager.selectedId(ini)
    val selectedEntry = valid.find { it.id == selectedId }
    // sheetOpen is local remembered state. Each pick and the manage action clear it before calling
    // their callback, so the sheet closes first.
    var sheetOpen by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionLabel(stringResource(R.string.driver_card_title))
        Row(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(LauncherColors.navSurface)
                .border(BorderStroke(1.dp, LauncherColors.accent.copy(alpha = 0.35f)),
                    RoundedCornerShape(8.dp))
                .clickable(enabled = enabled) { sheetOpen = true }
                .padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A non-blank version is added after the name with a padded middle dot, so name "A"
            // and version "24.1" give "A  ·  24.1". With no selected entry the system-driver
            // string is shown.
            val name = selectedEntry?.let { "${it.name}${if (it.version.isBlank()) "" else "  ·  ${it.version}"}" }
                ?: stringResource(R.string.driver_card_system)
            Text(name, modifier = Modifier.weight(1f),
                color = if (enabled) LauncherColors.textPrimary else LauncherColors.textMuted,
                fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text("▾", color = LauncherColors.textMuted)
        }
        Text(
            if (enabled) stringResource(R.string.driver_card_footer)
            else stringResource(R.string.driver_card_needs_game_folder),
            color = LauncherColors.textMuted, fontSize = 11.sp, lineHeight = 16.sp,
        )
    }

    // The sheet sits outside the Column and is shown as a modal only while sheetOpen is true.
    // Dismissing it by gesture or scrim only clears the flag and never calls onSelect.
    if (sheetOpen) {
        ModalBottomSheet(
            onDismissRequest = { sheetOpen = false },
            containerColor = LauncherColors.surface,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                SectionLabel(stringResource(R.string.driver_sheet_title))
                Spacer(Modifier.height(8.dp))
                // The system option reports null through onSelect. It shows as selected whenever
                // no valid entry matches the saved id.
                DriverOption(
                    title = stringResource(R.string.driver_card_system),
                    meta = null,
                    selected = selectedEntry == null,
                    onPick = { sheetOpen = false; onSelect(null) },
                )
                // meta joins the non-blank version and author with " · ". Version "" and author
                // "B" give "B", and when both are blank meta is null, so DriverOption draws no
                // second line.
                valid.forEach { entry ->
                    DriverOption(
                        title = entry.name,
                        meta = listOfNotNull(entry.version.ifBlank { null },
                            entry.author.ifBlank { null }).joinToString(" · ").ifBlank { null },
                        selected = selectedEntry?.id == entry.id,
                        onPick = { sheetOpen = false; onSelect(entry.id) },
                    )
                }
                Spacer(Modifier.height(8.dp))
                Box(
                    modifier = Modifier.fillMaxWidth().height(1.dp)
                        .background(LauncherColors.accent.copy(alpha = 0.2f)),
                )
                // Closes the sheet, then hands off to onManageDrivers. Nothing is reported through
                // onSelect.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clickable { sheetOpen = false; onManageDrivers() }
                        .padding(vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        stringResource(R.string.driver_sheet_manage),
                        modifier = Modifier.weight(1f),
                        color = LauncherColors.accent, fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold, letterSpacing = 0.4.sp,
                    )
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * Draws one sheet row: an open or filled circle, the title, an optional meta line and a check mark
 * when selected. The whole row is the click target.
 */
@Composable
private fun DriverOption(title: String, meta: String?, selected: Boolean, onPick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable(onClick = onPick)
            .padding(horizontal = 4.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(if (selected) "●" else "○",
            color = if (selected) LauncherColors.accent else LauncherColors.textMuted, fontSize = 14.sp)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = LauncherColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            meta?.let { Text(it, color = LauncherColors.textMuted, fontSize = 11.sp, lineHeight = 15.sp) }
        }
        if (selected) Text("✓", color = LauncherColors.accent, fontSize = 14.sp)
    }
}

@Composable
fun FpsLimitRow(ini: Map<String, String>, save: (String) -> Unit) {
    // first throws NoSuchElementException if LaunchParams.all has no entry keyed "fps_limit", so
    // that entry must exist before this row is composed.
    val param = LaunchParams.all.first { it.key == "fps_limit" }
    // The dropdown lists these options, which LaunchParams.effectiveOptions derives from both the
    // parameter and the current ini.
    val options = LaunchParams.effectiveOptions(param, ini)
    // expanded and showInfo are separate local flags, so the menu and the info dialog open and
    // close on their own.
    var expanded by remember { mutableStateOf(false) }
    var showInfo by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            SectionLabel(stringResource(R.string.param_fps_limit))
            Text(
                "ⓘ",
                modifier = Modifier.clip(RoundedCornerShape(4.dp))
                    .clickable { showInfo = true }.padding(2.dp),
                color = LauncherColors.accent,
                fontSize = 13.sp,
                lineHeight = 13.sp,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(LauncherColors.navSurface)
                .border(BorderStroke(1.dp, LauncherColors.accent.copy(alpha = 0.35f)), RoundedCornerShape(8.dp))
                .clickable { expanded = true }
                .padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When selectedOption finds no option for ini, the label falls back to the text from
            // LaunchParams.valueOf instead of going blank.
            val current = LaunchParams.selectedOption(ini, param)
            Text(
                current?.let { stringResource(it.labelRes) } ?: LaunchParams.valueOf(ini, param),
                modifier = Modifier.weight(1f),
                color = LauncherColors.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text("▾", color = LauncherColors.textMuted)
        }
        // Picking an item closes the menu and passes option.value to save. The label above changes
        // only once the caller passes an updated ini.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(stringResource(option.labelRes)) },
                    onClick = { expanded = false; save(option.value) },
                )
            }
        }
        // The dialog stays open until ParamInfoDialog calls onDismiss, which clears showInfo.
        if (showInfo) {
            ParamInfoDialog(
                title = stringResource(R.string.param_fps_limit),
                message = stringResource(R.string.param_desc_fps_limit),
                onDismiss = { showInfo = false },
            )
        }
    }
}
