package com.welvelix.android.data

/** Which side of an update check could not be parsed as a release version. */
enum class NotComparableReason {
    INSTALLED_VERSION,
    LATEST_TAG,
}
