/*
 * Renders a bordered card with a bold title above a smaller muted message, stacked in one
 * full-width column.
 */
package com.welvelix.android.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Card shown in place of a list that cannot be shown: a [title] and the reason in [message]. */
@Composable
fun EmptyState(title: String, message: String) {
    // Clip precedes background so the surface fill is rounded at 14 dp like the border drawn on
    // the same shape; padding last keeps both texts 16 dp inside the edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(LauncherColors.surface)
            .border(BorderStroke(1.dp, LauncherColors.accent.copy(alpha = 0.35f)), RoundedCornerShape(14.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = title,
            color = LauncherColors.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        // The message has a 17 sp line height over its 12 sp size so long reasons wrap with even
        // spacing; the column puts 6 dp between it and the title.
        Text(
            text = message,
            color = LauncherColors.textMuted,
            fontSize = 12.sp,
            lineHeight = 17.sp,
        )
    }
}
