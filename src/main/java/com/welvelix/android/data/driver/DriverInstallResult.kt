package com.welvelix.android.data.driver

/** Outcome of [DriverInstaller.install]. */
sealed class DriverInstallResult {
    data class Success(
        val id: String,
        val name: String,
        val version: String,
        val library: String,
    ) : DriverInstallResult()

    data class Failed(val reason: DriverInstallFailure) : DriverInstallResult()
}
