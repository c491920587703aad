package com.welvelix.android.feature.about

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welvelix.android.R
import com.welvelix.android.ui.components.ActionButton
import com.welvelix.android.ui.components.LauncherColors

/**
 * Save data card: whether saves exist, plus export and import actions. Both buttons stay
 * enabled; SaveManager itself reports "no saves" when an export has nothing to pack.
 */
@Composable
fun SaveCard(
    hasSaves: Boolean,
    onExport: () -> Unit,
    onImport: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(LauncherColors.surface)
            .border(BorderStroke(1.dp, LauncherColors.gold.copy(alpha = 0.5f)), RoundedCornerShape(14.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = stringResource(R.string.save_data_title),
            color = LauncherColors.gold,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.SansSerif,
            letterSpacing = 0.8.sp,
        )
        Text(
            text = stringResource(R.string.save_data_description),
            color = LauncherColors.textMuted,
            fontSize = 11.sp,
            lineHeight = 16.sp,
        )
        Text(
            text = stringResource(if (hasSaves) R.string.saves_found else R.string.no_saves_yet),
            color = if (hasSaves) LauncherColors.textPrimary else LauncherColors.textMuted,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            ActionButton(stringResource(R.string.save_export), true, onClick = onExport)
            ActionButton(stringResource(R.string.save_import), false, onClick = onImport)
        }
        Text(
            text = stringResource(R.string.save_import_footer),
            color = LauncherColors.textMuted,
            fontSize = 11.sp,
            lineHeight = 16.sp,
        )
    }
}
