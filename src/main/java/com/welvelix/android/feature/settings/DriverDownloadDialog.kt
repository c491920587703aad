/*
 * Shows a dialog that lists driver sources from a catalog loaded once on an IO thread, and lets
 * the user download and install one asset at a time. Expanding a source calls fetch, which writes
 * Loading and then a result state into the shared sourceStates map, and DriverSourceSection
 * redraws from that map. A Download tap goes to startDownload, which streams byte counts into the
 * download state through a setter lambda, installs the finished zip, records the asset URL and
 * calls onInstalled. The download and job states hide the close control, block dismissal and
 * disable every Download button until the transfer ends or Cancel clears them.
 */
package com.welvelix.android.feature.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.welvelix.android.R
import com.welvelix.android.data.driver.DriverAsset
import com.welvelix.android.data.driver.DriverDownloadResult
import com.welvelix.android.data.driver.DriverDownloader
import com.welvelix.android.data.driver.DriverInstallResult
import com.welvelix.android.data.driver.DriverProxy
import com.welvelix.android.data.driver.DriverRelease
import com.welvelix.android.data.driver.DriverReleaseResult
import com.welvelix.android.data.driver.DriverSource
import com.welvelix.android.data.driver.DriverSourceCatalog
import com.welvelix.android.ui.components.LauncherColors
import com.welvelix.android.ui.components.formatBytes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Driver-download dialog.
 *
 * Each source's releases are fetched lazily when its section is first expanded,
 * asset downloads run with a live byte progress bar, and a finished download is
 * installed, then reported back through [onInstalled].
 */
@Composable
fun DriverDownloadDialog(
    onDismiss: () -> Unit,
    onInstalled: () -> Unit,
) {
    // The context is passed to the proxy lookup, the cache directory, the downloaded-marks store
    // and the toasts.
    val context = LocalContext.current
    // Resolved here during composition because stringResource is composable, while startDownload
    // formats the message later inside a coroutine where it cannot be called.
    val successFmt = stringResource(R.string.driver_dl_done_fmt)
    // The scope belongs to this dialog's composition, so fetches and downloads launched in it are
    // cancelled when the dialog leaves the screen.
    val scope = rememberCoroutineScope()

    // The source catalog, or null while it is still loading. [catalogFailed] true
    // means loading failed and there is nothing to show.
    var catalog by remember { mutableStateOf<DriverSourceCatalog?>(null) }
    // Only the catalog effect sets these two, and it sets only one of them, so the UI below sees
    // exactly three cases: loading, failed or loaded.
    var catalogFailed by remember { mutableStateOf(false) }

    // Per-source UI state, keyed by source id. Loaded lazily on first expand.
    val expanded = remember { mutableStateMapOf<String, Boolean>() }
    // Open/closed flags and fetched results are kept in separate maps, so collapsing a section
    // keeps its releases. A missing sourceStates entry means the source has never been fetched.
    val sourceStates = remember { mutableStateMapOf<String, SourceState>() }

    // The single in-flight download, if any.
    var download by remember { mutableStateOf<ActiveDownload?>(null) }
    // The job is kept so Cancel can stop the coroutine. A non-null download hides the close text,
    // blocks dismissal and disables the Download buttons.
    var job by remember { mutableStateOf<Job?>(null) }
    // Asset URLs already downloaded — they stay listed but get a "downloaded" mark.
    // Seeded from the persisted set; updated after each successful install.
    var downloadedUrls by remember { mutableStateOf(DownloadedMarks.read(context)) }

    // Load the source catalog once, on a background thread.
    // On failure show an explanatory message rather than a silently-empty list —
    // an unreachable list must never look like "there are no drivers".
    LaunchedEffect(Unit) {
        // loadDriverCatalog returns null on failure, which becomes catalogFailed instead of an
        // endless loading text.
        val fetched = withContext(Dispatchers.IO) { loadDriverCatalog(context) }
        // The branch below checks catalogFailed before catalog, so a failure replaces the loading
        // text.
        if (fetched == null) catalogFailed = true else catalog = fetched
    }

    // A back press or an outside tap is ignored while a transfer runs, because closing would
    // dispose the scope that owns it. The user has to press Cancel first.
    Dialog(onDismissRequest = { if (download == null) onDismiss() }) {
        Column(
            modifier = Modifier
                .widthIn(max = 400.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(LauncherColors.surface)
                .border(BorderStroke(1.dp, LauncherColors.accent.copy(alpha = 0.5f)), RoundedCornerShape(14.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Header.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.driver_dl_title),
                    color = LauncherColors.accent,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.SansSerif,
                    letterSpacing = 0.6.sp,
                )
                // Mirrors the dismiss guard above, so during a download the only exit is the
                // Cancel action in the progress row.
                if (download == null) {
                    Text(
                        stringResource(R.string.driver_dl_close),
                        color = LauncherColors.textMuted,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .clickable(onClick = onDismiss)
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                    )
                }
            }

            // Source list.
            if (catalogFailed) {
                // Loading failed. Say so plainly rather than showing a "loading"
                // that will never resolve.
                Text(
                    stringResource(R.string.driver_dl_sources_unavailable),
                    color = LauncherColors.textMuted,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
            } else if (catalog == null) {
                Text(
                    stringResource(R.string.driver_dl_loading),
                    color = LauncherColors.textMuted,
                    fontSize = 12.sp,
                )
            } else {
                // Caps the list at 420dp and makes it scroll, so many expanded sources cannot push
                // the progress row off the dialog.
                Column(
                    modifier = Modifier
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                // The catalog is non-null in this branch. The !! is still needed because a
                // delegated var is not smart-cast.
                catalog!!.sources.forEach { source ->
                    val state = sourceStates[source.id]
                    // A source with no entry in the map is treated as collapsed.
                    val isExpanded = expanded[source.id] == true
                    // The download lambdas hand startDownload setters rather than the state
                    // itself, because the state lives in this composable as delegated vars.
                    DriverSourceSection(
                        source = source,
                        state = state,
                        expanded = isExpanded,
                        downloadedUrls = downloadedUrls,
                        downloadActive = download != null,
                        onToggle = {
                            val nowOpen = expanded[source.id] != true
                            expanded[source.id] = nowOpen
                            // Fetch on first open only; re-opening reuses cached state.
                            if (nowOpen && sourceStates[source.id] == null) {
                                // A source whose fetch failed keeps its Failed state when
                                // reopened. Only the Retry action fetches it again.
                                fetch(source, sourceStates, scope, context)
                            }
                        },
                        onRetry = { fetch(source, sourceStates, scope, context) },
                        onDownload = { asset ->
                            startDownload(asset, download, { download = it },
                                scope, context, successFmt,
                                onInstalled, { downloadedUrls = it },
                                { job = it })
                        },
                    )
                }
                }
            }

            // Active-download progress.
            download?.let { active ->
                DownloadProgressRow(
                    active = active,
                    onCancel = {
                        job?.cancel()
                        job = null
                        download = null
                    },
                )
            }
        }
    }
}

/** Translate a releases fetch result into the user-visible reason category. */
private fun failureReason(result: DriverReleaseResult): FailureReason = when (result) {
    // Ok is not a failure; it falls back to NETWORK.
    is DriverReleaseResult.Ok -> FailureReason.NETWORK
    DriverReleaseResult.RateLimited -> FailureReason.RATE_LIMITED
    is DriverReleaseResult.Http -> FailureReason.HTTP
    DriverReleaseResult.Network -> FailureReason.NETWORK
}

/** Kick off a releases fetch for one source, storing the [SourceState] result. */
private fun fetch(
    source: DriverSource,
    states: MutableMap<String, SourceState>,
    scope: kotlinx.coroutines.CoroutineScope,
    context: Context,
) {
    // Stops a second request for the same source while one is still running, for example when
    // Retry is tapped twice in quick succession.
    if (states[source.id] is SourceState.Loading) return
    // Written before the launch, so the section shows loading text at once and the guard above
    // sees this fetch immediately.
    states[source.id] = SourceState.Loading
    scope.launch {
        val userProxy = DriverProxy.stored(context)
        // The prefix is worked out again for each fetch from the stored proxy setting and the
        // language of the device's first locale, so a changed setting applies on the next fetch.
        val proxy = DriverProxy.effectivePrefix(userProxy, context.resources.configuration.locales[0].language)
        // Only the network call runs on the IO dispatcher. The state write below happens back on
        // the scope's dispatcher.
        val result = withContext(Dispatchers.IO) { fetchReleases(source, proxy) }
        // Each result becomes exactly one state. The HTTP case keeps its status code so the
        // section can show it in the message.
        states[source.id] = when (result) {
            is DriverReleaseResult.Ok -> SourceState.Ok(result.releases)
            DriverReleaseResult.RateLimited -> SourceState.Failed(FailureReason.RATE_LIMITED)
            is DriverReleaseResult.Http -> SourceState.Failed(FailureReason.HTTP, result.status)
            DriverReleaseResult.Network -> SourceState.Failed(FailureReason.NETWORK)
        }
    }
}

/** Start downloading one asset and install it on success. No-op if one is already running. */
internal fun startDownload(
    asset: DriverAsset,
    current: ActiveDownload?,
    setDownload: (ActiveDownload?) -> Unit,
    scope: kotlinx.coroutines.CoroutineScope,
    context: Context,
    successFmt: String,
    onInstalled: () -> Unit,
    setDownloadedUrls: (Set<String>) -> Unit,
    setJob: (Job?) -> Unit,
) {
    // current is the download value captured when the row was composed. The Download buttons are
    // also disabled while it is non-null.
    if (current != null) return // single download at a time
    // Shown before the launch with 0 received and 0 total. The progress row reads total 0 as an
    // unknown size and shows an indeterminate bar until the first progress report.
    setDownload(ActiveDownload(asset, 0, 0))
    val launched = scope.launch {
        val userProxy = DriverProxy.stored(context)
        val proxy = DriverProxy.effectivePrefix(userProxy, context.resources.configuration.locales[0].language)
        // The millisecond timestamp gives each attempt its own file in the app cache directory.
        val zip = File(context.cacheDir, "driver-download-${System.currentTimeMillis()}.zip")

        val downloaded = withContext(Dispatchers.IO) {
            // The progress callback runs in the IO context and replaces the whole ActiveDownload
            // each time, so the progress row recomposes with the new counts. Once Cancel has
            // cancelled this job, progress no longer brings the row back and the transfer stops
            // at the next chunk, deleting the partial zip.
            DriverDownloader.download(
                asset.downloadUrl, proxy, zip,
                onProgress = { received, total ->
                    if (isActive) setDownload(ActiveDownload(asset, received, total))
                },
                isCancelled = { !isActive },
            )
        }
        // There are three outcomes. A finished download goes to install, a cancelled one ends
        // silently, and a failed one shows a long toast.
        when (downloaded) {
            is DriverDownloadResult.Done -> {
                // A Cancel tap no longer stops an install under way, so its result is still marked
                // and reported.
                val install = withContext(NonCancellable) {
                    // Installing runs on IO inside NonCancellable, so it finishes and reports its
                    // result even if Cancel is pressed at this point.
                    withContext(Dispatchers.IO) { installDriver(context, downloaded, asset) }
                }
                when (install) {
                    is DriverInstallResult.Success -> {
                        // Keep the downloaded asset listed, marked as downloaded.
                        DownloadedMarks.mark(context, asset.downloadUrl)
                        // The whole persisted set is read back, rather than added to in memory, so
                        // the marks on screen match what is stored.
                        setDownloadedUrls(DownloadedMarks.read(context))
                        // The format string gets the name returned by the install result, not the
                        // asset's file name.
                        val msg = String.format(successFmt, install.name)
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                        // Called only after the mark is saved and the toast is shown. A failed
                        // install never calls it.
                        onInstalled()
                    }
                    is DriverInstallResult.Failed ->
                        Toast.makeText(context, R.string.driver_dl_failed_install, Toast.LENGTH_LONG).show()
                }
            }
            DriverDownloadResult.Cancelled -> { /* user cancelled — silent */ }
            is DriverDownloadResult.Failed ->
                Toast.makeText(context, R.string.driver_dl_failed_download, Toast.LENGTH_LONG).show()
        }
        // Clears the progress row and the job reference after the outcome is handled, which turns
        // the Download buttons and the close text back on.
        setDownload(null)
        setJob(null)
    }
    // Stored so that the Cancel action in the progress row can cancel this coroutine.
    setJob(launched)
}

/** One source: a collapsible header, then (when expanded) its release/asset rows. */
@Composable
private fun DriverSourceSection(
    source: DriverSource,
    state: SourceState?,
    expanded: Boolean,
    downloadedUrls: Set<String>,
    downloadActive: Boolean,
    onToggle: () -> Unit,
    onRetry: () -> Unit,
    onDownload: (DriverAsset) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(LauncherColors.navSurface)
            .border(BorderStroke(1.dp, LauncherColors.accent.copy(alpha = 0.3f)), RoundedCornerShape(10.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Collapsible header.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onToggle),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    source.name,
                    color = LauncherColors.textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    source.description,
                    color = LauncherColors.textMuted,
                    fontSize = 10.sp,
                    lineHeight = 14.sp,
                )
            }
            // The arrow follows the expanded flag that the header's click handler flips.
            Text(
                text = if (expanded) "▾" else "▸",
                color = LauncherColors.accent,
                fontSize = 14.sp,
            )
        }

        // A collapsed section shows only its header. The early return leaves the Column lambda
        // before any state is read.
        if (!expanded) return@Column

        when (state) {
            // A missing state is shown the same as Loading.
            null, is SourceState.Loading -> Text(
                stringResource(R.string.driver_dl_loading),
                color = LauncherColors.textMuted,
                fontSize = 11.sp,
            )
            is SourceState.Failed -> Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                val msg = when (state.reason) {
                    FailureReason.RATE_LIMITED -> stringResource(R.string.driver_dl_failed_rate_limit)
                    // Only the HTTP case passes the stored status code into its format string.
                    FailureReason.HTTP -> stringResource(R.string.driver_dl_failed_http_fmt, state.status)
                    FailureReason.NETWORK -> stringResource(R.string.driver_dl_failed_network)
                }
                Text(msg, color = LauncherColors.textMuted, fontSize = 11.sp,
                     lineHeight = 16.sp, modifier = Modifier.weight(1f))
                Text(
                    stringResource(R.string.driver_dl_retry),
                    color = LauncherColors.textPrimary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .clickable(onClick = onRetry)
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                )
            }
            is SourceState.Ok -> {
                // An empty list shows a message, and the loop below then draws nothing. A release
                // with no assets adds no rows either.
                if (state.releases.isEmpty()) {
                    Text(
                        stringResource(R.string.driver_dl_empty),
                        color = LauncherColors.textMuted,
                        fontSize = 11.sp,
                    )
                }
                state.releases.forEach { release ->
                    release.assets.forEach { asset ->
                        val downloaded = asset.downloadUrl in downloadedUrls
                        // An asset counts as downloaded when its URL is in the persisted set. Its
                        // button is off while any download is active, in any source.
                        DriverAssetRow(
                            release = release,
                            asset = asset,
                            downloaded = downloaded,
                            downloadEnabled = !downloadActive,
                            onDownload = { onDownload(asset) },
                        )
                    }
                }
            }
        }
    }
}

/** One downloadable asset: name, release tag, size — and a Download button. */
@Composable
private fun DriverAssetRow(
    release: DriverRelease,
    asset: DriverAsset,
    downloaded: Boolean,
    downloadEnabled: Boolean,
    onDownload: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(LauncherColors.surface)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                asset.name,
                color = LauncherColors.textPrimary,
                fontSize = 11.sp,
                lineHeight = 15.sp,
            )
            // A size of zero or less is shown with the unknown-size text instead of a formatted
            // byte count.
            val sizeText = if (asset.sizeBytes > 0) formatBytes(asset.sizeBytes) else stringResource(R.string.driver_dl_unknown_size)
            // The marker is added to the tag-and-size line, and the same flag tints that line with
            // the accent colour.
            val marker = if (downloaded) "  ·  ${stringResource(R.string.driver_dl_downloaded)}" else ""
            Text(
                text = "${release.tag}  ·  $sizeText$marker",
                color = if (downloaded) LauncherColors.accent else LauncherColors.textMuted,
                fontSize = 10.sp,
            )
        }
        // Re-downloading an asset you already have is allowed; the button is only
        // disabled while another download is running.
        Text(
            stringResource(R.string.driver_dl_download),
            color = if (downloadEnabled) LauncherColors.textPrimary else LauncherColors.textMuted,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .background(LauncherColors.navSurface)
                .border(BorderStroke(1.dp, LauncherColors.accent.copy(alpha = 0.35f)), RoundedCornerShape(6.dp))
                .clickable(enabled = downloadEnabled, onClick = onDownload)
                .padding(horizontal = 10.dp, vertical = 6.dp),
        )
    }
}

/** The active download: an asset label, a byte readout, and a live progress bar + cancel. */
@Composable
private fun DownloadProgressRow(active: ActiveDownload, onCancel: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // For example, 3,000,000 received of 12,000,000 total gives 0.25. A total of zero gives
        // null, which selects the indeterminate bar below and the unknown-size text in the label.
        val pct = if (active.total > 0) active.received.toDouble() / active.total else null
        Text(
            text = stringResource(
                R.string.driver_dl_downloading_fmt,
                active.asset.name,
                formatBytes(active.received),
                if (active.total > 0) formatBytes(active.total) else stringResource(R.string.driver_dl_unknown_size),
            ),
            color = LauncherColors.textPrimary,
            fontSize = 11.sp,
        )
        Box {
            if (pct != null) {
                // coerceIn keeps the bar between empty and full even if the received count goes
                // past the reported total.
                LinearProgressIndicator(
                    progress = { pct.toFloat().coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().height(6.dp),
                    color = LauncherColors.primary,
                    trackColor = LauncherColors.navSurface,
                )
            } else {
                // Unknown total => indeterminate bar so it still visibly "moves".
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth().height(6.dp),
                    color = LauncherColors.primary,
                    trackColor = LauncherColors.navSurface,
                )
            }
        }
        // The dialog's Cancel handler cancels the job and clears the download state at once, so
        // this row disappears without waiting for the coroutine to end.
        Text(
            stringResource(R.string.driver_dl_cancel),
            color = LauncherColors.textMuted,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .clickable(onClick = onCancel)
                .padding(horizontal = 8.dp, vertical = 4.dp),
        )
    }
}
