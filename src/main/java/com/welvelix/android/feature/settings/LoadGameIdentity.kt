/*
 * Loads game identity state from the two directory paths held in Compose state, opening files
 * through the app's assets.
 */
package com.welvelix.android.feature.settings

import android.content.Context

import androidx.compose.runtime.MutableState

import com.welvelix.android.data.model.GameIdentity
import com.welvelix.android.data.model.GameIdentityState

/**
 * Both directory values are read once, when the function is called.
 */
internal suspend fun loadGameIdentity(
    context: Context,
    gameDir: MutableState<String>,
    updateDir: MutableState<String>
): GameIdentityState = GameIdentity.load(
    gameDir = gameDir.value,
    updateDir = updateDir.value,
    open = context.assets::open
)
