/*
 * Turns a chosen game folder and optional update folder into a GameIdentityState, and maps each
 * resulting problem to its message string resource. Loading never throws: each failure ends up as
 * Failed with a CatalogProblem.
 */
package com.welvelix.android.data.model

import androidx.annotation.StringRes
import com.welvelix.android.R
import com.welvelix.android.data.CatalogProblem
import com.welvelix.android.data.PatchCatalog
import com.welvelix.android.data.PatchCatalogException
import java.io.File
import java.io.InputStream

object GameIdentity {
    /**
     * Loads the patch catalog for the configured game.
     * [open] resolves a relative media path to a stream.
     */
    fun load(
        gameDir: String?,
        updateDir: String?,
        open: (String) -> InputStream,
    ): GameIdentityState {
        // A blank path counts as missing, so "  " gives NO_GAME before any file is touched.
        if (gameDir.isNullOrBlank()) {
            return GameIdentityState.Failed(CatalogProblem.NO_GAME)
        }
        // A null or blank update folder becomes null, so the catalog loads from the game folder
        // alone.
        val update = updateDir?.takeUnless { it.isBlank() }?.let(::File)
        return try {
            GameIdentityState.Ready(PatchCatalog.load(File(gameDir), update, open))
        } catch (e: PatchCatalogException) {
            GameIdentityState.Failed(e.problem)
        } catch (e: Exception) {
            // Any exception other than PatchCatalogException is reported as READ_FAILED instead of
            // reaching the caller.
            GameIdentityState.Failed(CatalogProblem.READ_FAILED)
        }
    }

    /**
     * The string resource describing a problem.
     */
    @StringRes
    fun problemMessageRes(problem: CatalogProblem): Int = when (problem) {
        CatalogProblem.NO_GAME -> R.string.home_problem_no_game
        CatalogProblem.INVALID_GAME -> R.string.home_problem_invalid_game
        CatalogProblem.INVALID_UPDATE -> R.string.home_problem_invalid_update
        CatalogProblem.UNSUPPORTED -> R.string.home_problem_unsupported
        CatalogProblem.VERSION -> R.string.home_problem_version
        CatalogProblem.READ_FAILED -> R.string.home_problem_read_failed
    }
}
