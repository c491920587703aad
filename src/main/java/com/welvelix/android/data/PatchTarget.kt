package com.welvelix.android.data

/** One `<Target>` of a catalog entry; [ref] is whether the Ref attribute is present. */
data class PatchTarget(
    val name: String,
    val line: String,
    val at: String,
    val ref: Boolean,
    val tail: String,
    val pattern: String,
)
