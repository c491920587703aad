package com.welvelix.android.data.session

/** Outcome of a save export or import. */
sealed class SaveResult {
    data class Success(val message: String) : SaveResult()
    object Cancelled : SaveResult()
    data class Failed(val message: String) : SaveResult()
}
