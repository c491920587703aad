/*
 * Shows a dialog for choosing a proxy prefix and saving it through DriverProxy. It reads the
 * stored value once and turns it into a selection key held in local state: null, the direct
 * sentinel, a built-in prefix, or CUSTOM. Tapping rows only changes that key. The Save button
 * writes it back through DriverProxy.save and then closes the dialog. The speed test calls
 * DriverProxy.speedTest on each built-in prefix off the main thread and puts the timings in a map
 * keyed by prefix. speedLabel turns that map and the testing flag into each row's detail line, and
 * ProxyRow draws one selectable row.
 */
package com.welvelix.android.feature.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.welvelix.android.R
import com.welvelix.android.data.driver.DriverProxy
import com.welvelix.android.ui.components.ActionButton
import com.welvelix.android.ui.components.LauncherColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Selection key for the custom-URL row. */
private const val CUSTOM = "__custom__"

/**
 * Driver proxy picker.
 *
 * Lets the user pick a proxy prefix (direct, one of the built-ins or a
 * custom URL) and speed-test the built-ins. Persists via [DriverProxy.save].
 */
@Composable
fun DriverProxyDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once and kept by remember, so a change made elsewhere while the dialog is open is not
    // picked up.
    val stored = remember { DriverProxy.stored(context) }
    // Turns the stored value into a row key. null means no row starts highlighted. A value not in
    // BUILT_IN, such as a hand-entered URL, maps to CUSTOM.
    var selected by remember {
        mutableStateOf(
            when {
                stored == null -> null
                stored == "__none__" -> "__none__"
                stored in DriverProxy.BUILT_IN -> stored
                else -> CUSTOM
            }
        )
    }
    // Prefilled only when the stored value is a custom one, so the field shows the URL that is
    // currently kept. For any other stored value it starts empty.
    var customText by remember {
        mutableStateOf(if (stored != null && stored != "__none__" && stored !in DriverProxy.BUILT_IN) stored else "")
    }
    // Blocks a second speed test while one is running and switches the button and row labels to
    // the testing text.
    var testing by remember { mutableStateOf(false) }
    // Maps each built-in prefix to its measured milliseconds, or to null when its test gave no
    // time. The map stays empty until the first test finishes.
    var results by remember { mutableStateOf<Map<String, Long?>>(emptyMap()) }

    val locale = context.resources.configuration.locales[0].language
    // Built from the stored value and the language, not from the current selection. The header
    // therefore keeps showing the saved proxy until the dialog is reopened after a Save.
    val effective = DriverProxy.effectivePrefix(stored, locale)

    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .widthIn(max = 380.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(LauncherColors.surface)
                .border(
                    BorderStroke(1.dp, LauncherColors.accent.copy(alpha = 0.5f)),
                    RoundedCornerShape(14.dp),
                )
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = stringResource(R.string.driver_px_title),
                color = LauncherColors.accent,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.SansSerif,
                letterSpacing = 0.6.sp,
            )
            // An empty effective prefix is shown with the direct label rather than as a blank.
            Text(
                text = stringResource(
                    R.string.driver_px_active_fmt,
                    effective.ifEmpty { stringResource(R.string.driver_px_direct_label) },
                ),
                color = LauncherColors.textMuted,
                fontSize = 11.sp,
            )

            // Scrolls so that a long built-in list, plus the custom field, still fits within the
            // dialog.
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                ProxyRow(
                    title = stringResource(R.string.driver_px_direct),
                    detail = null,
                    selected = selected == "__none__",
                    onSelect = { selected = "__none__" },
                )
                DriverProxy.BUILT_IN.forEach { prefix ->
                    ProxyRow(
                        title = prefix.removePrefix("https://").removeSuffix("/"),
                        detail = speedLabel(prefix, testing, results),
                        selected = selected == prefix,
                        onSelect = { selected = prefix },
                    )
                }
                ProxyRow(
                    title = stringResource(R.string.driver_px_custom),
                    detail = null,
                    selected = selected == CUSTOM,
                    onSelect = { selected = CUSTOM },
                )
                // The field is hidden when another row is picked, but customText stays in state.
                // Choosing Custom again brings back what was typed.
                if (selected == CUSTOM) {
                    OutlinedTextField(
                        value = customText,
                        onValueChange = { customText = it },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(
                            color = LauncherColors.textPrimary, fontSize = 13.sp,
                        ),
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = LauncherColors.textPrimary,
                            unfocusedTextColor = LauncherColors.textPrimary,
                            focusedContainerColor = LauncherColors.navSurface,
                            unfocusedContainerColor = LauncherColors.navSurface,
                            cursorColor = LauncherColors.accent,
                            focusedBorderColor = LauncherColors.accent,
                            unfocusedBorderColor = LauncherColors.accent.copy(alpha = 0.35f),
                        ),
                    )
                }
            }

            Text(
                text = stringResource(R.string.driver_px_note),
                color = LauncherColors.textMuted,
                fontSize = 10.sp,
                lineHeight = 15.sp,
            )

            Row(
                modifier = Modifier.align(Alignment.End),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                ActionButton(
                    text = if (testing) stringResource(R.string.driver_px_testing)
                            else stringResource(R.string.driver_px_speedtest),
                    primary = false,
                    onClick = {
                        if (!testing) {
                            testing = true
                            // The scope belongs to this dialog's composition, so dismissing the
                            // dialog cancels a test that is still running.
                            scope.launch {
                                val measured = withContext(Dispatchers.IO) {
                                    // Tests the built-ins one after another inside a single IO
                                    // block. No row shows a time until the whole batch has
                                    // finished.
                                    DriverProxy.BUILT_IN.associateWith { DriverProxy.speedTest(it) }
                                }
                                // The map is replaced as a whole and testing is cleared only
                                // afterwards, on the main thread, so the labels switch in a single
                                // recomposition.
                                results = measured
                                testing = false
                            }
                        }
                    },
                )
                ActionButton(
                    text = stringResource(R.string.driver_px_save),
                    primary = true,
                    onClick = {
                        when (val sel = selected) {
                            "__none__" -> DriverProxy.save(context, "__none__")
                            CUSTOM -> {
                                // Trimmed, then passed through DriverProxy.normalize. If the
                                // result is empty or just "/", nothing is saved, but the dialog
                                // still closes.
                                val norm = DriverProxy.normalize(customText.trim())
                                if (norm.isNotEmpty() && norm != "/") DriverProxy.save(context, norm)
                            }
                            // Reached only when nothing was stored and the user picked no row. The
                            // stored value is then left untouched.
                            null -> Unit
                            else -> DriverProxy.save(context, sel)
                        }
                        onDismiss()
                    },
                )
            }
        }
    }
}

@Composable
private fun speedLabel(prefix: String, testing: Boolean, results: Map<String, Long?>): String? {
    // The checks run in order. A measured time wins, then the testing state, then a null entry,
    // which shows as failed. A prefix missing from the map gets no detail line. For example, if
    // the results are {A: 120, B: null} and a new test is running, A still shows 120 ms while B
    // shows testing. Once that test is over, B shows failed.
    val ms = results[prefix]
    return when {
        ms != null -> stringResource(R.string.driver_px_ms_fmt, ms)
        testing -> stringResource(R.string.driver_px_testing)
        prefix in results -> stringResource(R.string.driver_px_failed)
        else -> null
    }
}

@Composable
private fun ProxyRow(
    title: String,
    detail: String?,
    selected: Boolean,
    onSelect: () -> Unit,
) {
    // The whole row is clickable. When selected it gets a darker background and its border alpha
    // rises from 0.25 to 0.6.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) LauncherColors.navSurface else LauncherColors.surface)
            .border(
                BorderStroke(
                    1.dp,
                    LauncherColors.accent.copy(alpha = if (selected) 0.6f else 0.25f),
                ),
                RoundedCornerShape(8.dp),
            )
            .clickable(onClick = onSelect)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column {
            Text(title, color = LauncherColors.textPrimary, fontSize = 12.sp)
            detail?.let {
                Text(it, color = LauncherColors.textMuted, fontSize = 10.sp)
            }
        }
        // Only the selected row gets the check mark, which sits at the far end because of
        // SpaceBetween.
        if (selected) {
            Text(
                "✓",
                color = LauncherColors.accent, fontSize = 14.sp, fontWeight = FontWeight.Bold,
            )
        }
    }
}
