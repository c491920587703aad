/*
 * Builds an About-screen card with a title and two rows, each linking to a repository address from
 * ProjectRepo. GitHubCard lays out the card and passes each row its strings and a click callback.
 * GitHubRow places a label and description beside an action button. Both callbacks go through
 * openExternalUrl, which fires a view intent and shows a short Toast when no app can open the
 * link.
 */
package com.welvelix.android.feature.about

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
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
import com.welvelix.android.data.model.ProjectRepo
import com.welvelix.android.ui.components.ActionButton
import com.welvelix.android.ui.components.LauncherColors

/**
 * GitHub support card — "★ Star" + "⚑ Issue" with inline explanations.
 *
 * The two actions are visually coordinated as one support block so users
 * can tell at a glance "this is how you support the project".
 */
@Composable
fun GitHubCard() {
    // Read during composition because LocalContext is only readable there; the click lambdas run
    // later, outside composition, so they capture this value.
    val context = LocalContext.current
    // Modifier order matters: clip comes before background so the fill follows the 14dp corners,
    // the border reuses that shape so the outline matches, and padding comes last so content sits
    // inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(LauncherColors.surface)
            .border(
                BorderStroke(1.dp, LauncherColors.accent.copy(alpha = 0.5f)),
                RoundedCornerShape(14.dp),
            )
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            text          = stringResource(R.string.github_title),
            color         = LauncherColors.accent,
            fontSize      = 11.sp,
            fontWeight    = FontWeight.Bold,
            fontFamily    = FontFamily.SansSerif,
            letterSpacing = 0.8.sp,
        )
        // The two rows sit 14dp apart, a little tighter than the 16dp gap between the title and
        // this group.
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // The Boolean from openExternalUrl is not used here; the lambda's value is discarded
            // because onAction returns Unit.
            GitHubRow(
                label       = stringResource(R.string.github_star_label),
                description = stringResource(R.string.github_star_description),
                action      = stringResource(R.string.github_open),
                onAction    = { openExternalUrl(context, ProjectRepo.URL) },
            )
            GitHubRow(
                label       = stringResource(R.string.github_issue_label),
                description = stringResource(R.string.github_issue_description),
                action      = stringResource(R.string.github_open),
                onAction    = { openExternalUrl(context, ProjectRepo.ISSUES_URL) },
            )
        }
    }
}

@Composable
private fun GitHubRow(
    label: String,
    description: String,
    action: String,
    onAction: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // weight(1f) gives the text all the width left after the button and the 12dp gap, so a
        // long description wraps instead of pushing the button off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text       = label,
                color      = LauncherColors.textPrimary,
                fontSize   = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text     = description,
                color    = LauncherColors.textMuted,
                fontSize = 11.sp,
                lineHeight = 16.sp,
            )
        }
        // The label and flag are passed by position, and the row's callback is forwarded
        // unchanged.
        ActionButton(action, false, onClick = onAction)
    }
}

/**
 * Opens an external URL. Returns false and shows a Toast when no app can
 * handle the link (ActivityNotFoundException is caught).
 */
fun openExternalUrl(context: Context, url: String): Boolean = try {
    // Uri.parse does not validate the string; an unresolvable link surfaces as
    // ActivityNotFoundException from startActivity. Any other exception is not caught and reaches
    // the caller.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    true
} catch (e: ActivityNotFoundException) {
    // The failing url is passed as the format argument, so the message names the link that could
    // not be opened.
    Toast.makeText(
        context,
        context.getString(R.string.contact_no_app_fmt, url),
        Toast.LENGTH_SHORT,
    ).show()
    // Returns false so a caller can tell that no activity opened the link.
    false
}
