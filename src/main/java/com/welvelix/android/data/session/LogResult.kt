package com.welvelix.android.data.session

/** Outcome of a log export or share. */
sealed class LogResult {
    data class Success(val message: String) : LogResult()
    object Cancelled : LogResult()
    data class Failed(val message: String) : LogResult()
}
