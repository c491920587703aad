package com.welvelix.android.data.driver

/** A downloadable `.zip` asset of a driver release; [sizeBytes] is 0 when unknown. */
data class DriverAsset(
    val name: String,
    val downloadUrl: String,
    val sizeBytes: Long,
)
