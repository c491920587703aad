package com.welvelix.android.data.session

import java.io.File

/** Where Lossless.dll currently stands. */
sealed class LosslessDllState {
    /**
     * Neither the beside-game nor the app-private location holds a regular file.
     */
    object NotInstalled : LosslessDllState()

    /**
     * @param source where it was found.
     */
    data class Installed(
        val file: File,
        val sizeBytes: Long,
        val source: LosslessDllSource,
    ) : LosslessDllState()
}
