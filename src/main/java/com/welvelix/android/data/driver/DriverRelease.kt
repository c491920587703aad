package com.welvelix.android.data.driver

/**
 * Driver release metadata: tag, publish time and asset list.
 */
data class DriverRelease(val tag: String, val publishedAt: String, val assets: List<DriverAsset>)
