/*
 * Renders a card that starts an update check and shows how it went, driven entirely by the
 * UpdateCheckState passed in. The card keeps no state of its own: the action button only calls
 * onCheck, and the caller supplies the next state. While the state is Checking, a spinner and a
 * status line replace the button. Once the state is Done, its UpdateCheckResult chooses a message
 * line through ResultText. A newer release can also add a download button that opens an external
 * URL.
 */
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welvelix.android.R
import com.welvelix.android.data.NotComparableReason
import com.welvelix.android.data.UpdateCheckResult
import com.welvelix.android.ui.components.ActionButton
import com.welvelix.android.ui.components.LauncherColors

@Composable
fun UpdateCheckCard(
    state: UpdateCheckState,
    onCheck: () -> Unit,
) {
    val context = LocalContext.current
    // Non-null only when the state is Done. Every other state, Checking included, yields null, so
    // the result branch below draws nothing.
    val result = (state as? UpdateCheckState.Done)?.result

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(LauncherColors.surface)
            .border(BorderStroke(1.dp, LauncherColors.accent.copy(alpha = 0.40f)), RoundedCornerShape(12.dp))
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.update_check_title),
                modifier = Modifier.weight(1f),
                color = LauncherColors.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
            // While checking, the spinner takes the button's place, so onCheck cannot be triggered
            // from this card until the state leaves Checking.
            if (state == UpdateCheckState.Checking) {
                CircularProgressIndicator(
                    modifier = Modifier.padding(horizontal = 8.dp),
                    color = LauncherColors.accent,
                )
            } else {
                ActionButton(
                    text = stringResource(R.string.update_check_action),
                    primary = false,
                    onClick = { onCheck() },
                )
            }
        }

        if (state == UpdateCheckState.Checking) {
            Text(
                text = stringResource(R.string.update_check_checking),
                color = LauncherColors.textMuted,
                fontSize = 12.sp,
            )
        }

        when (result) {
            is UpdateCheckResult.UpToDate -> ResultText(
                stringResource(R.string.update_check_up_to_date_fmt, result.version),
            )
            is UpdateCheckResult.Newer -> {
                ResultText(
                    text = stringResource(R.string.update_check_newer_fmt, result.version),
                    color = LauncherColors.accent,
                )
                // Prefers the direct APK link and falls back to pageUrl only when apkUrl is null.
                // For example, apkUrl = null with a page link gives the page. A non-null but blank
                // apkUrl still wins over pageUrl, and the blank check below then hides the button.
                val actionUrl = result.release.apkUrl ?: result.release.pageUrl
                if (actionUrl.isNotBlank()) {
                    ActionButton(
                        text = stringResource(R.string.update_check_download),
                        onClick = { openExternalUrl(context, actionUrl) },
                        primary = true,
                    )
                }
            }
            is UpdateCheckResult.NotComparable -> {
                // This when has no else branch, so each NotComparableReason must map to its own
                // format string.
                val textRes = when (result.reason) {
                    NotComparableReason.INSTALLED_VERSION -> R.string.update_check_not_comparable_installed_fmt
                    NotComparableReason.LATEST_TAG -> R.string.update_check_not_comparable_latest_fmt
                }
                // The format argument is currentVersion when present, otherwise latestTag,
                // otherwise an empty string when both are null.
                ResultText(stringResource(textRes, result.currentVersion ?: result.latestTag ?: ""))
            }
            is UpdateCheckResult.Failed -> ResultText(stringResource(result.messageRes))
            // Covers every state other than Done, leaving only the title row and any checking
            // text.
            null -> Unit
        }
    }
}

/**
 * Shared style for the result lines: 12sp text on 18sp line height, muted by default, with the
 * Newer case passing the accent color.
 */
@Composable
private fun ResultText(
    text: String,
    color: Color = LauncherColors.textMuted,
) {
    Text(
        text = text,
        color = color,
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
}
