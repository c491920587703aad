package com.welvelix.android.data.driver

/** Why [DriverInstaller.install] refused a driver ZIP. */
enum class DriverInstallFailure {
    BAD_ZIP,
    IO,
    BAD_NAME,
    NO_LIBRARY,
    LIBRARY_MISSING,
    MISSING_META,
    UNSAFE_ENTRY,
}
