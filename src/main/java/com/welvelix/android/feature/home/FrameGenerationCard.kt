package com.welvelix.android.feature.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welvelix.android.R
import com.welvelix.android.ui.components.LauncherColors

/**
 * Frame Generation: switch that turns frame generation on for the next launch. It can be switched
 * only while Lossless.dll is installed; otherwise the card says the DLL is needed.
 */
@Composable
fun FrameGenerationCard(
    enabledOnLaunch: Boolean,
    dllInstalled: Boolean,
    onEnabledChange: (Boolean) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(LauncherColors.surface)
            .border(BorderStroke(1.dp, LauncherColors.accent.copy(alpha = 0.35f)), RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    stringResource(R.string.frame_gen_title),
                    color = LauncherColors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    stringResource(if (enabledOnLaunch) R.string.frame_gen_toggle_on else R.string.frame_gen_toggle_off),
                    color = if (enabledOnLaunch) LauncherColors.accent else LauncherColors.textMuted,
                    fontSize = 11.sp,
                )
            }
            Switch(
                checked = enabledOnLaunch,
                onCheckedChange = onEnabledChange,
                enabled = dllInstalled,
                colors = SwitchDefaults.colors(checkedThumbColor = LauncherColors.accent, checkedTrackColor = LauncherColors.primary),
            )
        }
        Text(
            stringResource(if (dllInstalled) R.string.frame_gen_footer else R.string.frame_gen_needs_dll),
            color = LauncherColors.textMuted,
            fontSize = 11.sp,
            lineHeight = 16.sp,
        )
    }
}
