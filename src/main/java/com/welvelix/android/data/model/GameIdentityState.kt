package com.welvelix.android.data.model

import com.welvelix.android.data.CatalogProblem
import com.welvelix.android.data.PatchCatalog

/**
 * GameIdentity.load only returns Ready or Failed, never Loading.
 */
sealed interface GameIdentityState {
    data object Loading : GameIdentityState

    /** [catalog] is null only where no game folder is chosen yet (the settings list). */
    data class Ready(val catalog: PatchCatalog?) : GameIdentityState

    data class Failed(val problem: CatalogProblem) : GameIdentityState
}
