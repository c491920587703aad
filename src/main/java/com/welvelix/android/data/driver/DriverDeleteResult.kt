package com.welvelix.android.data.driver

/** Outcome of [DriverManager.delete]. */
sealed class DriverDeleteResult {
    /** [fallbackToSystem]: the deleted entry was the selected one, so gpu_driver went back to auto. */
    data class Done(val fallbackToSystem: Boolean) : DriverDeleteResult()

    data class Rejected(val reason: DriverDeleteReason) : DriverDeleteResult()
}
