package com.welvelix.android.feature.about

import androidx.annotation.StringRes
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
) = ArchiveCard(
    R.string.save_data_title, R.string.save_data_description,
    if (hasSaves) R.string.saves_found else R.string.no_saves_yet, hasSaves,
    R.string.save_export to onExport, R.string.save_import to onImport, R.string.save_import_footer,
)

/** The card SaveCard and LogCard share: title, description, status line, two actions, footer. */
@Composable
internal fun ArchiveCard(
    @StringRes title: Int,
    @StringRes description: Int,
    @StringRes status: Int,
    found: Boolean,
    primary: Pair<Int, () -> Unit>,
    secondary: Pair<Int, () -> Unit>,
    @StringRes footer: Int,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(LauncherColors.surface)
            .border(BorderStroke(1.dp, LauncherColors.accent.copy(alpha = 0.5f)), RoundedCornerShape(14.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = stringResource(title),
            color = LauncherColors.accent,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.SansSerif,
            letterSpacing = 0.8.sp,
        )
        Text(
            text = stringResource(description),
            color = LauncherColors.textMuted,
            fontSize = 11.sp,
            lineHeight = 16.sp,
        )
        Text(
            text = stringResource(status),
            color = if (found) LauncherColors.textPrimary else LauncherColors.textMuted,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            ActionButton(stringResource(primary.first), true, onClick = primary.second)
            ActionButton(stringResource(secondary.first), false, onClick = secondary.second)
        }
        Text(
            text = stringResource(footer),
            color = LauncherColors.textMuted,
            fontSize = 11.sp,
            lineHeight = 16.sp,
        )
    }
}
