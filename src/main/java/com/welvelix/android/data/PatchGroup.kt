package com.welvelix.android.data

/** Category of a [GamePatch], derived from its name. Declaration order is the display order. */
enum class PatchGroup {
    RESOLUTION,
    FRAME_RATE,
    VIDEO,
    FIX,
    EFFECT,
}
