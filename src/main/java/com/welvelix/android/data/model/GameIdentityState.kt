package com.welvelix.android.data.model

import com.welvelix.android.data.CatalogProblem
import com.welvelix.android.data.PatchCatalog

/**
 * GameIdentity.load only returns Ready or Failed, never Loading.
 */
sealed interface GameIdentityState {
    data object Loading : GameIdentityState

    data class Ready(val catalog: PatchCatalog) : GameIdentityState

    data class Failed(val problem: CatalogProblem) : GameIdentityState
}
