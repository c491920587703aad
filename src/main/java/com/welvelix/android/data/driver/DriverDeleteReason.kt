package com.welvelix.android.data.driver

/** Why [DriverManager.delete] removed nothing. */
enum class DriverDeleteReason {
    INVALID_ID,
    NOT_FOUND,
    IO,
}
