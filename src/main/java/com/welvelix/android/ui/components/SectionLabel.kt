package com.welvelix.android.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Small accent-coloured heading above a card or a group of rows. */
@Composable
fun SectionLabel(text: String) {
    Text(
        text = text,
        color = LauncherColors.accent,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.2.sp,
    )
}
