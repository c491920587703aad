/*
 * Models a driver-release source as loading, failed or holding releases.
 */
package com.welvelix.android.feature.settings

import com.welvelix.android.data.driver.DriverRelease

internal sealed class SourceState {
    data object Loading : SourceState()
    /**
     * status defaults to 0 when no value is given.
     */
    data class Failed(val reason: FailureReason, val status: Int = 0) : SourceState()
    data class Ok(val releases: List<DriverRelease>) : SourceState()
}
