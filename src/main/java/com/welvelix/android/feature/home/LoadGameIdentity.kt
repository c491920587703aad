/*
 * Wraps GameIdentity.load as a suspend function that builds a fresh identity state from the
 * current game and update directories.
 */
package com.welvelix.android.feature.home

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welvelix.android.data.model.GameIdentity
import com.welvelix.android.data.model.GameIdentityState
import kotlinx.coroutines.CoroutineScope

/** Suspend lambda reloading the [GameIdentityState] from the game and update directories. */
private class LoadGameIdentity(
    private val context: Context,
    private val gameDir: MutableState<String?>,
    private val updateDir: MutableState<String?>,
) : suspend (CoroutineScope) -> GameIdentityState {
    /**
     * Both directories are read from their state holders at each call, so a reload sees the latest
     * values; load gets a lambda opening named files from the app's assets.
     */
    override suspend fun invoke(scope: CoroutineScope): GameIdentityState =
        GameIdentity.load(gameDir.value, updateDir.value) { n ->
            context.assets.open(n)
        }
}
