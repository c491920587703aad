package com.welvelix.android.data

/**
 * Why no usable patch catalog could be loaded for the configured game.
 * GameIdentity.problemMessageRes gives each one its text.
 */
enum class CatalogProblem {
    NO_GAME,
    INVALID_GAME,
    INVALID_UPDATE,
    UNSUPPORTED,
    VERSION,
    READ_FAILED,
}
