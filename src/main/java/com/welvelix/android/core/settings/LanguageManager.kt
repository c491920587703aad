/*
 * Maps the stored app language choice to a Locale, reading and writing it through a new GamePrefs
 * on each call so it shares that preferences file and key.
 */
package com.welvelix.android.core.settings

import android.content.Context
import java.util.Locale

/**
 * The app language, read from [GamePrefs]. Default is [FOLLOW_SYSTEM], which uses
 * Locale.getDefault() and thus takes the system language.
 */
object LanguageManager {

    const val PREF_NAME = GamePrefs.NAME
    const val KEY_LANGUAGE = "language"
    const val FOLLOW_SYSTEM = GamePrefs.LANGUAGE_FOLLOW_SYSTEM
    const val ZH = "zh"
    const val EN = "en"

    fun read(context: Context): String = GamePrefs(context).language()

    fun set(context: Context, value: String) {
        GamePrefs(context).setLanguage(value)
    }

    /** Return the target Locale; any value other than [ZH] or [EN] gives Locale.getDefault(). */
    fun resolve(context: Context): Locale = when (read(context)) {
        ZH -> Locale("zh", "CN")
        EN -> Locale.ENGLISH
        else -> Locale.getDefault()
    }
}
