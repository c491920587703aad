/*
 * Renders an about-screen card that lists an author, a QQ group and a Telegram handle, each shown
 * as a muted label above a bold value. The QQ and Telegram rows also have an open button. Tapping
 * a button fires an ACTION_VIEW intent through a helper that returns false when
 * ActivityNotFoundException is thrown. The card then shows a toast instead, and for QQ it also
 * copies the group number to the clipboard. All text is read from resources during composition and
 * captured by the click lambdas.
 */
package com.welvelix.android.feature.about

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.widget.Toast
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welvelix.android.R
import com.welvelix.android.ui.components.ActionButton
import com.welvelix.android.ui.components.LauncherColors

/**
 * Shown as plain text only; its row has no action button.
 */
private const val AUTHOR = "sample_author"
/**
 * Used three ways: as the displayed value, as the uin in QQ_GROUP_SCHEME, and as the clipboard
 * text when the deep link fails.
 */
private const val QQ_GROUP = "123456789"
private const val TELEGRAM_HANDLE = "@sample_channel"
/**
 * Opened on tap and inserted into the failure toast; the displayed handle is a separate constant,
 * so changing one does not change the other.
 */
private const val TELEGRAM_URL = "https://t.me/sample_channel"

// Mobile QQ deep-link scheme that opens the group card when the app is installed.
private const val QQ_GROUP_SCHEME =
    "mqqapi://card/show_pslcard?src_type=internal&version=1" +
        "&card_type=group&source=qrcode&uin=$QQ_GROUP"

@Composable
fun ContactCard() {
    // Strings are resolved here because stringResource is composable and cannot be called inside
    // the onClick lambdas below.
    val context = LocalContext.current
    val copiedFmt = stringResource(R.string.copied_fmt)
    val authorLabel = stringResource(R.string.contact_author_label)
    val qqLabel = stringResource(R.string.contact_qq_label)
    val telegramLabel = stringResource(R.string.contact_telegram_label)
    val openLabel = stringResource(R.string.contact_open)
    val qqNotInstalledMsg = stringResource(R.string.contact_qq_not_installed)
    val noAppFmt = stringResource(R.string.contact_no_app_fmt)

    // The same 14dp shape is passed to clip and border so the fill and the half-transparent
    // outline share one corner radius.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(LauncherColors.surface)
            .border(BorderStroke(1.dp, LauncherColors.accent.copy(alpha = 0.5f)), RoundedCornerShape(14.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            text = stringResource(R.string.contact_title),
            color = LauncherColors.accent,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.SansSerif,
            letterSpacing = 0.8.sp,
        )

        // The inner spacing of 14dp sits inside the outer 16dp gaps between the title, the rows
        // and the description.
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            ContactRow(label = authorLabel, value = AUTHOR)
            ContactRow(
                label = qqLabel,
                value = QQ_GROUP,
                action = openLabel,
                onAction = {
                    // Try the in-app deep link first; only fall back to
                    // clipboard copy + toast when the app refuses.
                    if (!openQqGroup(context, QQ_GROUP)) {
                        // The localized QQ label becomes the ClipData label, so the number can
                        // still be pasted when no app opened the link.
                        copyToClipboard(context, qqLabel, QQ_GROUP)
                        Toast.makeText(context, qqNotInstalledMsg, Toast.LENGTH_SHORT).show()
                    }
                },
            )
            ContactRow(
                label = telegramLabel,
                value = TELEGRAM_HANDLE,
                action = openLabel,
                onAction = {
                    // Telegram isn't guaranteed to be installed. Try to open
                    // the link; if nothing handles it, show a toast.
                    if (!openUrl(context, TELEGRAM_URL)) {
                        // The URL is the single format argument, so the toast names the link that
                        // nothing could open.
                        Toast.makeText(context, noAppFmt.format(TELEGRAM_URL), Toast.LENGTH_SHORT).show()
                    }
                },
            )
        }

        Text(
            text = stringResource(R.string.contact_description),
            color = LauncherColors.textMuted,
            fontSize = 11.sp,
            lineHeight = 16.sp,
        )
    }
}

/**
 * Omitting action gives a read-only row, because the button is drawn only when action is non-null;
 * onAction defaults to a no-op.
 */
@Composable
private fun ContactRow(
    label: String,
    value: String,
    action: String? = null,
    onAction: () -> Unit = {},
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = label,
                color = LauncherColors.textMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.4.sp,
            )
            Text(
                text = value,
                color = LauncherColors.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        if (action != null) {
            ActionButton(action, false, onClick = onAction)
        }
    }
}

private fun copyToClipboard(context: Context, label: String, value: String) {
    // The cast expects the clipboard service to be a ClipboardManager. setPrimaryClip replaces
    // whatever the clipboard held before.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText(label, value))
}

/**
 * Copies first, then shows copiedFmt formatted with the copied value.
 */
private fun copyWithToast(context: Context, copiedFmt: String, label: String, value: String) {
    copyToClipboard(context, label, value)
    Toast.makeText(context, copiedFmt.format(value), Toast.LENGTH_SHORT).show()
}

/** Returns true if the mobile QQ deep-link resolved to an installed app. */
private fun openQqGroup(context: Context, group: String): Boolean = try {
    // The URI is built from QQ_GROUP_SCHEME. Only ActivityNotFoundException is turned into false;
    // any other exception from startActivity reaches the caller.
    context.startActivity(
        android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(QQ_GROUP_SCHEME))
    )
    true
} catch (_: ActivityNotFoundException) {
    false
}

/** Returns true if the URL was handed off to an installed app. */
private fun openUrl(context: Context, url: String): Boolean = try {
    // Any app that handles ACTION_VIEW for this URI counts as success, so a browser opening the
    // link also returns true.
    context.startActivity(
        android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url))
    )
    true
} catch (_: ActivityNotFoundException) {
    false
}
