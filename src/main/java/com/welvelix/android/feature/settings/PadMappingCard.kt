/*
 * Composable that draws a labelled settings row with a wrapping description and a rounded button
 * that opens PadMappingActivity through an explicit Intent.
 */
package com.welvelix.android.feature.settings

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welvelix.android.R
import com.welvelix.android.ui.components.LauncherColors
import com.welvelix.android.ui.components.SectionLabel

/**
 * Settings (Controls) card for the gamepad mapping.
 *
 * Tapping the customize button launches [PadMappingActivity].
 */
@Composable
fun PadMappingCard() {
    // The context is read here during composition because the click lambda runs later, outside
    // composition, where LocalContext cannot be read.
    val context = LocalContext.current

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SectionLabel(stringResource(R.string.pad_mapping_title))

        // The modifier order matters: clip comes before background so the fill follows the 10 dp
        // corners, the border reuses the same shape, and padding comes last so it insets the
        // content inside the border.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(LauncherColors.navSurface)
                .border(BorderStroke(1.dp, LauncherColors.accent.copy(alpha = 0.35f)), RoundedCornerShape(10.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the description all the width left after the button, so long text
            // wraps instead of pushing the button off the row.
            Text(
                text = stringResource(R.string.pad_mapping_desc),
                color = LauncherColors.textPrimary,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                modifier = Modifier.weight(1f),
            )
            // Clipping before clickable keeps the press ripple inside the 8 dp corners, and
            // clickable comes before padding so the 14 by 8 dp padded area is also tappable.
            Text(
                text = stringResource(R.string.pad_mapping_custom),
                color = LauncherColors.accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(LauncherColors.primary)
                    .clickable { context.startActivity(Intent(context, PadMappingActivity::class.java)) }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            )
        }
    }
}
