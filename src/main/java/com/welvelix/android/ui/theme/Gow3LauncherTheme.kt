/*
 * Picks a Material colour scheme from the dark flag and dynamicColor and wraps the launcher's
 * content in MaterialTheme with it. Wallpaper-based schemes take priority wherever the device and
 * the caller allow them; otherwise one of two fixed schemes built from LauncherColors is used.
 */
package com.welvelix.android.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.welvelix.android.ui.components.LauncherColors

/** Dark scheme built from the launcher's own colours. */
private val LauncherDarkColors = darkColorScheme(
    primary = LauncherColors.primary,
    onPrimary = LauncherColors.textPrimary,
    secondary = LauncherColors.accent,
    onSecondary = LauncherColors.backgroundBottom,
    background = LauncherColors.backgroundBottom,
    onBackground = LauncherColors.textPrimary,
    surface = LauncherColors.surface,
    onSurface = LauncherColors.textPrimary,
    surfaceVariant = LauncherColors.navSurface,
    onSurfaceVariant = LauncherColors.textMuted,
)

/**
 * Only primary and secondary are set here; every other role keeps Material's light defaults.
 */
private val LauncherLightColors = lightColorScheme(
    primary = LauncherColors.primary,
    secondary = LauncherColors.accent,
)

/**
 * Material theme of the launcher. [dynamicColor] uses the wallpaper colours on Android 12 and
 * newer; otherwise the scheme comes from [LauncherColors].
 */
@Composable
fun Gow3LauncherTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit,
) {
    val colorScheme = when {
        // Dynamic schemes exist only from API level S, so older devices fall through to the fixed
        // schemes even when dynamicColor is true.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> LauncherDarkColors
        else -> LauncherLightColors
    }
    // Everything composed inside content reads its colours from this scheme.
    MaterialTheme(colorScheme = colorScheme, content = content)
}
