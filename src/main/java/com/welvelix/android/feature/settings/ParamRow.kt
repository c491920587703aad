/*
 * Renders one launch parameter as a labelled settings row whose control is either a Switch or a
 * dropdown, chosen by the shape of the parameter's option list. The current value is read through
 * LaunchParams from the values map, and every change goes out through save as a key/value pair.
 * The row keeps no copy of the value, so the caller must recompose it with an updated map before
 * the new choice shows. selectedLabel builds the dropdown's caption, and ParamInfoDialog shows the
 * description behind the info marker.
 */
package com.welvelix.android.feature.settings

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.welvelix.android.R
import com.welvelix.android.data.model.LaunchParam
import com.welvelix.android.data.model.LaunchParams
import com.welvelix.android.ui.components.LauncherColors

@Composable
fun ParamRow(param: LaunchParam, values: Map<String, String>, save: (String, String) -> Unit) {
    // Captured here because selectedLabel is a plain function, not a composable, and needs a
    // Context for getString.
    val context = LocalContext.current
    // Only the info marker sets this to true, and that marker exists only when descriptionRes is
    // non-null.
    var showInfo by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(param.labelRes), color = LauncherColors.textMuted, fontSize = 13.sp)
            // Info icon → popup with the option's description.
            param.descriptionRes?.let {
                Text(
                    "ⓘ",
                    modifier = Modifier.clip(RoundedCornerShape(4.dp)).clickable { showInfo = true }.padding(2.dp),
                    color = LauncherColors.accent, fontSize = 13.sp, lineHeight = 13.sp,
                )
            }
        }
        // A Switch is used only for exactly two options valued "0" then "1" in that order; options
        // ordered "1","0", or three options, fall through to the dropdown.
        val isSwitch = param.options.size == 2 && param.options[0].value == "0" && param.options[1].value == "1"
        if (isSwitch) {
            // Only an exact "1" counts as on, so an empty or unknown stored value shows the Switch
            // as off.
            val checked = LaunchParams.valueOf(values, param) == "1"
            Switch(
                checked = checked,
                onCheckedChange = { save(param.key, if (it) "1" else "0") },
                enabled = param.enabled,
                colors = SwitchDefaults.colors(checkedThumbColor = LauncherColors.accent, checkedTrackColor = LauncherColors.primary),
            )
        } else {
            // Depends on values as well as param, so the listed choices can differ from
            // param.options and change when other settings change.
            val options = LaunchParams.effectiveOptions(param, values)
            // Keyed on options and enabled, so a change to either resets expanded to false and
            // closes a menu left open.
            var expanded by remember(options, param.enabled) { mutableStateOf(false) }
            // The Box gives DropdownMenu the caption text as its anchor.
            Box(contentAlignment = Alignment.TopStart) {
                Text(
                    text = selectedLabel(context, values, param) + "  ▾",
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp)).background(LauncherColors.navSurface)
                        .border(1.dp, LauncherColors.accent.copy(alpha = 0.35f), RoundedCornerShape(8.dp))
                        .clickable(enabled = param.enabled) { expanded = true }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    color = if (param.enabled) LauncherColors.textPrimary else LauncherColors.textMuted,
                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                )
                DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                    options.forEach { opt ->
                        DropdownMenuItem(
                            text = { Text(stringResource(opt.labelRes)) },
                            onClick = { expanded = false; save(param.key, opt.value) },
                        )
                    }
                }
            }
        }
    }
    // Drawn after the Row; the null check repeats the one on the marker, so no dialog appears
    // without a description.
    if (showInfo) {
        param.descriptionRes?.let {
            ParamInfoDialog(title = stringResource(param.labelRes), message = stringResource(it), onDismiss = { showInfo = false })
        }
    }
}

/**
 * Three outcomes: a matching option gives its label; no match on an enabled patch setting gives
 * the unavailable text with the raw value; anything else gives the raw value. For example, stored
 * "3" with no option "3" on an enabled patch setting formats the unavailable string with "3",
 * while the same parameter disabled shows just "3".
 */
private fun selectedLabel(context: Context, values: Map<String, String>, param: LaunchParam): String {
    val selected = LaunchParams.selectedOption(values, param)
    if (selected == null && param.enabled && LaunchParams.isPatchSetting(param.key)) {
        return context.getString(R.string.home_patch_unavailable_value, LaunchParams.valueOf(values, param))
    }
    return selected?.let { context.getString(it.labelRes) } ?: LaunchParams.valueOf(values, param)
}

/** Info popup for an option (Dialog themed dark with the accent colour). */
@Composable
fun ParamInfoDialog(title: String, message: String, onDismiss: () -> Unit) {
    // A back press or a tap outside calls onDismiss, the same callback as the OK text.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .widthIn(max = 340.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(LauncherColors.surface)
                .border(1.dp, LauncherColors.accent.copy(alpha = 0.5f), RoundedCornerShape(14.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                title,
                color = LauncherColors.accent,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.SansSerif,
                letterSpacing = 0.6.sp,
            )
            Text(
                message,
                color = LauncherColors.textMuted,
                fontSize = 13.sp,
                lineHeight = 19.sp,
            )
            // A styled Text acts as the OK button, aligned to the end of the column.
            Text(
                stringResource(R.string.dialog_ok),
                modifier = Modifier
                    .align(Alignment.End)
                    .clip(RoundedCornerShape(8.dp))
                    .background(LauncherColors.navSurface)
                    .border(1.dp, LauncherColors.accent.copy(alpha = 0.45f), RoundedCornerShape(8.dp))
                    .clickable(onClick = onDismiss)
                    .padding(horizontal = 20.dp, vertical = 10.dp),
                color = LauncherColors.textPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.4.sp,
            )
        }
    }
}
