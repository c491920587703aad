package com.welvelix.android.data

/** One `<Line>` of a catalog entry, attributes as read (missing ones are ""). */
data class PatchLine(
    val type: String,
    val address: String,
    val value: String,
    val at: String,
    val target: String,
    val pattern: String,
)
