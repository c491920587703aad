package com.welvelix.android.data.session

/** Outcome of [LosslessDllManager.remove]. */
sealed class RemoveResult {
    /** [state] after removal; [besideGameStillActive] when a copy beside the game is still used. */
    data class Done(val state: LosslessDllState, val besideGameStillActive: Boolean) : RemoveResult()
    data class Failed(val message: String) : RemoveResult()
}
