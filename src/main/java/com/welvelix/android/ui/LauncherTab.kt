package com.welvelix.android.ui

/**
 * The launcher's tabs. LauncherScreen saves the selected tab as its ordinal and reads it back
 * through [entries], so the order here is part of the saved state.
 */
enum class LauncherTab { HOME, SETTINGS, MODS, ABOUT }
