/*
 * Keeps a POI, the map UI state and the API, and on perform delegates to openPoi, the same call
 * OpenPoiAction makes.
 */
package net.talsano.feature.map

import net.talsano.core.model.Poi
import net.talsano.core.network.TalsaNoApi

internal class OpenPoiMenuAction(
    private val poi: Poi,
    private val state: androidx.compose.runtime.MutableState<MapUiState>,
    private val api: TalsaNoApi
) {
    suspend fun perform() {
        openPoi(state, api, poi)
    }
}
