/*
 * Defines the launcher's fixed color palette as shared Compose Color constants.
 */
package com.welvelix.android.ui.components

import androidx.compose.ui.graphics.Color

/**
 * Each value is an ARGB color whose leading FF byte sets full opacity.
 */
object LauncherColors {
    val backgroundTop = Color(0xFF0A1524)
    val backgroundBottom = Color(0xFF06080C)
    val surface = Color(0xFF0F131A)
    val navSurface = Color(0xFF151A23)
    val textPrimary = Color(0xFFEAF2F8)
    val textMuted = Color(0xFF8A96A6)
    val accent = Color(0xFF4FB3E8)
    val primary = Color(0xFF1F5FA8)
}
