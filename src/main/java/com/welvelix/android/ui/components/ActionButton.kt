/*
 * Draws a launcher button as one clickable Text rather than a Material Button, so its whole look
 * comes from the modifier chain and the two colour choices keyed on primary.
 */
package com.welvelix.android.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Small text button of the launcher cards. A [primary] button is filled with the accent blue;
 * the others are outlined on the nav surface.
 */
@Composable
fun ActionButton(
    text: String,
    primary: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Order in the chain matters: clip comes before background so the fill takes the 8 dp rounded
    // shape, and padding comes after clickable so the whole padded area, 14 by 10 dp around the
    // text, reacts to taps.
    Text(
        text = text,
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (primary) LauncherColors.primary else LauncherColors.navSurface)
            .border(BorderStroke(1.dp, LauncherColors.accent.copy(alpha = 0.50f)), RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        color = if (primary) LauncherColors.textPrimary else LauncherColors.accent,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.4.sp,
        textAlign = TextAlign.Center,
    )
}
