package com.welvelix.android.data.driver

/**
 * 驱动 release 元信息：tag、发布时间与资产列表。
 */
data class DriverRelease(val tag: String, val publishedAt: String, val assets: List<DriverAsset>)
