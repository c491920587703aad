/*
 * Renders one labeled switch that is on only when every skip-video patch in the catalog is enabled
 * in the given ini. Flipping it asks the catalog for a new ini with all those patches set on or
 * off, then hands that ini to onApply. An info glyph opens a description dialog, and its
 * visibility is the only local state. The card keeps no copy of the ini, so the switch follows
 * whatever ini the caller passes back.
 */
package com.welvelix.android.feature.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welvelix.android.R
import com.welvelix.android.data.PatchCatalog
import com.welvelix.android.feature.settings.ParamInfoDialog
import com.welvelix.android.ui.components.LauncherColors
import com.welvelix.android.ui.components.SectionLabel

/**
 * Skip Animations. Global (on/off) switch that turns on or off
 * all the catalog's skip-video patches in one go.
 *
 * There is no apply button here: the new ini is passed to onApply().
 */
@Composable
fun SkipAnimationsCard(
    catalog: PatchCatalog?,
    ini: Map<String, String>,
    onApply: (Map<String, String>) -> Unit,
) {
    var showInfo by remember { mutableStateOf(false) }
    // A null catalog gives an empty list, which leaves the switch unchecked and disabled.
    val toggles = catalog?.skipVideoPatches ?: emptyList()
    // The non-null assertion is reached only when toggles is non-empty, which requires catalog to
    // be non-null.
    val enabledSet = if (toggles.isNotEmpty()) catalog!!.selected(ini) else null
    // Mixed states read as off: with 2 of 3 patches enabled, allOn is false, and flipping the
    // switch turns all three on.
    val allOn = enabledSet?.containsAll(toggles.map { it.name }) ?: false

    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            SectionLabel(stringResource(R.string.param_skip_animations))
            Text(
                "ⓘ",
                modifier = Modifier.clip(RoundedCornerShape(4.dp)).clickable { showInfo = true }.padding(2.dp),
                color = LauncherColors.accent, fontSize = 13.sp, lineHeight = 13.sp,
            )
        }
        // The switch is enabled only with a non-empty toggles list, so the callback's assertion
        // runs only when catalog was non-null at composition.
        Switch(
            checked = allOn,
            onCheckedChange = { enable ->
                val next = catalog!!.toggleAll(ini, toggles, enable)
                onApply(next)
            },
            enabled = toggles.isNotEmpty(),
            colors = SwitchDefaults.colors(checkedThumbColor = LauncherColors.accent, checkedTrackColor = LauncherColors.primary),
        )
    }

    // Dismissing the dialog clears showInfo, which removes the dialog on the next recomposition.
    if (showInfo) {
        ParamInfoDialog(
            title = stringResource(R.string.param_skip_animations),
            message = stringResource(R.string.param_desc_skip_animations),
            onDismiss = { showInfo = false },
        )
    }
}
