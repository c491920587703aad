/*
 * Renders an about screen with fixed title and version text and cards for GitHub, saves, logs,
 * update checks and contact. Two flags record whether save and log archives exist on disk. They
 * are read on first composition, reread on each ON_RESUME through a lifecycle observer, and reread
 * after a successful save import or log export, so the save and log cards are passed current
 * values. Save and log actions go through the managers' launch callbacks, which report Success,
 * Cancelled or Failed. Success and Failed show a short toast, and Cancelled does nothing.
 */
package com.welvelix.android.feature.about

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.welvelix.android.R
import com.welvelix.android.data.UpdateChecker
import com.welvelix.android.data.archive.LogArchive
import com.welvelix.android.data.archive.SaveArchive
import com.welvelix.android.data.session.LogManager
import com.welvelix.android.data.session.LogResult
import com.welvelix.android.data.session.SaveManager
import com.welvelix.android.data.session.SaveResult
import com.welvelix.android.ui.components.LauncherColors
import com.welvelix.android.ui.components.ScreenColumn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun AboutScreen(saves: SaveManager, logs: LogManager) {
    val ctx = LocalContext.current
    // remember keeps this disk check from rerunning on every recomposition, so the flag changes
    // only through the resume observer or a success callback.
    val hasSaves = remember { mutableStateOf(SaveArchive.hasSaves(saves.savedataDir())) }
    val hasLogs = remember { mutableStateOf(LogArchive.hasLogs(logs.logsDir())) }
    val updateState = remember { mutableStateOf<UpdateCheckState>(UpdateCheckState.Idle) }
    val scope = rememberCoroutineScope()

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner, so a new owner disposes the old observer and registers on the new
    // one, and onDispose stops it from outliving the screen.
    DisposableEffect(lifecycleOwner) {
        // Re-check the archives whenever the screen comes back to the foreground
        val obs = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                hasSaves.value = SaveArchive.hasSaves(saves.savedataDir())
                hasLogs.value = LogArchive.hasLogs(logs.logsDir())
            }
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }

    ScreenColumn {
        Text(stringResource(R.string.about_title), color = LauncherColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif)
        // The same literal is passed to UpdateChecker.check below, so changing one without the
        // other shows one version but checks another.
        Text(stringResource(R.string.about_version_fmt, "1.0-dmc4se"), color = LauncherColors.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Text(stringResource(R.string.about_description), color = LauncherColors.textMuted, fontSize = 13.sp, lineHeight = 19.sp)
        GitHubCard()
        SaveCard(
            hasSaves = hasSaves.value,
            onExport = {
                saves.launchExport { result ->
                    when (result) {
                        is SaveResult.Success -> ctx.toast(result.message)
                        SaveResult.Cancelled -> Unit
                        is SaveResult.Failed -> ctx.toast(result.message)
                    }
                }
            },
            onImport = {
                saves.launchImport { result ->
                    when (result) {
                        is SaveResult.Success -> {
                            // Both flags are refreshed after a successful import because the save
                            // card and the log card each read one of them.
                            hasSaves.value = SaveArchive.hasSaves(saves.savedataDir())
                            hasLogs.value = LogArchive.hasLogs(logs.logsDir())
                            ctx.toast(result.message)
                        }
                        SaveResult.Cancelled -> Unit
                        is SaveResult.Failed -> ctx.toast(result.message)
                    }
                }
            },
        )
        LogCard(
            hasLogs = hasLogs.value,
            onExport = {
                logs.launchExport { result ->
                    when (result) {
                        is LogResult.Success -> {
                            // A successful log export refreshes both flags the same way an import
                            // does, so both cards get current values.
                            hasSaves.value = SaveArchive.hasSaves(saves.savedataDir())
                            hasLogs.value = LogArchive.hasLogs(logs.logsDir())
                            ctx.toast(result.message)
                        }
                        LogResult.Cancelled -> Unit
                        is LogResult.Failed -> ctx.toast(result.message)
                    }
                }
            },
            onShare = {
                logs.launchShare { result ->
                    when (result) {
                        is LogResult.Success -> ctx.toast(result.message)
                        LogResult.Cancelled -> Unit
                        is LogResult.Failed -> ctx.toast(result.message)
                    }
                }
            },
        )
        UpdateCheckCard(
            state = updateState.value,
            onCheck = { checkForUpdates(scope, updateState) },
        )
        ContactCard()
    }
}

/**
 * Defined on Context so the result callbacks can toast through the ctx captured from LocalContext.
 */
private fun Context.toast(msg: String) =
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

private fun checkForUpdates(
    scope: CoroutineScope,
    updateState: MutableState<UpdateCheckState>,
) {
    // A tap while a check is running returns here, so repeated taps do not launch a second
    // request.
    if (updateState.value == UpdateCheckState.Checking) return
    // Set before launching so the card shows Checking at once and the guard above holds until a
    // result arrives.
    updateState.value = UpdateCheckState.Checking
    scope.launch {
        // The blocking check runs on the IO dispatcher, and execution returns to the scope's
        // dispatcher before the state write below.
        val result = withContext(Dispatchers.IO) {
            UpdateChecker.check("1.0-dmc4se")
        }
        // Done replaces Checking, so a later tap passes the guard and starts a new check.
        updateState.value = UpdateCheckState.Done(result)
    }
}
