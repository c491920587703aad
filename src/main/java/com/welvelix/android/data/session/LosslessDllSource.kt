package com.welvelix.android.data.session

/** Where the Lossless.dll in use was found. */
enum class LosslessDllSource {
    /** Beside the game folder (its parent). */
    GAME_FOLDER,

    /** The app-private copy under gow3data/. */
    APP_PRIVATE,
}
