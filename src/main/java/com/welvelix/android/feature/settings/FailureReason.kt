package com.welvelix.android.feature.settings

/** Why a source's releases could not be listed; picks the message shown with Retry. */
internal enum class FailureReason {
    NETWORK,
    RATE_LIMITED,
    HTTP,
}
