/*
 * Sealed result of an import: success with installed state, failure message, or cancellation.
 */
package com.welvelix.android.data.session

sealed class ImportResult {
    data class Success(val state: LosslessDllState.Installed) : ImportResult()
    data class Failed(val message: String) : ImportResult()
    object Cancelled : ImportResult()
}
