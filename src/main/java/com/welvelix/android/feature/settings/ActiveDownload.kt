package com.welvelix.android.feature.settings

import com.welvelix.android.data.driver.DriverAsset

/** The single in-flight asset download; [total] is 0 when the size is unknown. */
internal data class ActiveDownload(
    val asset: DriverAsset,
    val received: Long,
    val total: Long,
)
