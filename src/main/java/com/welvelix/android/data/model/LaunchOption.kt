package com.welvelix.android.data.model

import androidx.annotation.StringRes

/** One choice of a [LaunchParam]: the ini [value] and its label. */
data class LaunchOption(
    val value: String,
    @StringRes val labelRes: Int,
)
