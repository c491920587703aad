package com.welvelix.android.feature.about

import androidx.compose.runtime.Composable
import com.welvelix.android.R

/**
 * Runtime log card: whether logs exist, plus export and share actions. Both buttons stay
 * enabled; LogManager itself reports "no logs" when there is nothing to pack.
 */
@Composable
fun LogCard(
    hasLogs: Boolean,
    onExport: () -> Unit,
    onShare: () -> Unit,
) = ArchiveCard(
    R.string.log_runtime_logs, R.string.log_description,
    if (hasLogs) R.string.logs_found else R.string.no_logs_yet, hasLogs,
    R.string.log_export to onExport, R.string.log_share to onShare, R.string.log_export_footer,
)
