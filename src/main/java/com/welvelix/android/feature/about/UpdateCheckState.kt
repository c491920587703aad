package com.welvelix.android.feature.about

import com.welvelix.android.data.UpdateCheckResult

/** Where the About tab's update check stands; [UpdateCheckCard] draws each state. */
sealed interface UpdateCheckState {
    data object Idle : UpdateCheckState
    data object Checking : UpdateCheckState
    data class Done(val result: UpdateCheckResult) : UpdateCheckState
}
