package net.talsano.feature.map

import androidx.compose.runtime.MutableState
import net.talsano.core.network.TalsaNoApi

/**
 * Reloads the ids of the signed-in user's own POIs (they may be edited). Signed out or failing,
 * the set stays as it was.
 */
internal suspend fun refreshOwnPois(api: TalsaNoApi, state: MutableState<MapUiState>) {
    runCatching { api.myPois() }.getOrNull()?.takeIf { it.success }?.data?.let { own ->
        state.value = state.value.copy(ownPoiIds = own.map { it.id }.toSet())
    }
}
