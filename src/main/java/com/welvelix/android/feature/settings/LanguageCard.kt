/*
 * Renders a settings row that shows the stored language choice and lets the user pick another from
 * a dropdown. LanguageCard reads the current code from LanguageManager each time it composes and
 * maps it to a label through a fixed list of resource and code pairs. Only the menu's open flag is
 * kept as remembered state. Picking an item closes the menu and hands the chosen code to the
 * caller's callback. The card writes no setting itself, so the label changes only when a later
 * composition reads a new stored value.
 */
package com.welvelix.android.feature.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welvelix.android.R
import com.welvelix.android.core.settings.LanguageManager
import com.welvelix.android.ui.components.LauncherColors

@Composable
fun LanguageCard(onChangeLanguage: (String) -> Unit) {
    val context = LocalContext.current
    // The stored value is read directly rather than observed, so the card refreshes only when
    // something else recomposes it.
    val current = LanguageManager.read(context)
    // The pair order sets the menu order, and each second element is the code sent to
    // onChangeLanguage; for example, picking the English item sends "en".
    val options = listOf(
        R.string.language_follow_system to "system",
        R.string.language_zh to "zh",
        R.string.language_en to "en"
    )
    // Remembered so the menu stays open across recompositions until it is dismissed or an item is
    // chosen.
    var expanded by remember { mutableStateOf(false) }
    // Unknown stored values fall back to the "follow system" label
    val selectedLabel = options.firstOrNull { it.second == current }
        ?.let { stringResource(it.first) }
        ?: stringResource(R.string.language_follow_system)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            stringResource(R.string.language_setting),
            color = LauncherColors.textMuted,
            fontSize = 13.sp
        )
        // The Box anchors the DropdownMenu to the clickable label so the menu opens at the label's
        // position.
        Box(contentAlignment = Alignment.TopStart) {
            Text(
                "$selectedLabel  ▾",
                color = LauncherColors.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(LauncherColors.navSurface)
                    .border(
                        BorderStroke(1.dp, LauncherColors.accent.copy(alpha = 0.35f)),
                        RoundedCornerShape(8.dp)
                    )
                    .clickable { expanded = true }
                    .padding(horizontal = 12.dp, vertical = 8.dp)
            )
            // Tapping outside the menu calls onDismissRequest, which only closes it and leaves the
            // language unchanged.
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // Each item clears the expanded flag first and then passes its code on, so the
                // menu is closed whatever the callback does.
                options.forEach { (labelRes, lang) ->
                    DropdownMenuItem(
                        text = { Text(stringResource(labelRes)) },
                        onClick = {
                            expanded = false
                            onChangeLanguage(lang)
                        }
                    )
                }
            }
        }
    }
}
