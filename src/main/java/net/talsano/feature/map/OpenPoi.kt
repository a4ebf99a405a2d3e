package net.talsano.feature.map

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import net.talsano.core.model.Poi
import net.talsano.core.network.TalsaNoApi
import net.talsano.core.network.toApiFailure

/**
 * Selects the POI at once, then loads its full record (reviews, counts) and its photos in parallel.
 * A failure keeps the POI as passed and shows the error.
 */
internal suspend fun openPoi(state: MutableState<MapUiState>, api: TalsaNoApi, poi: Poi) {
    state.value = state.value.copy(selectedPoi = poi, selectedPhotos = emptyList())
    runCatching {
        coroutineScope {
            val details = async { api.poi(poi.id).data }
            val photos = async { api.poiPhotos(poi.id).data.orEmpty() }
            (details.await() ?: poi) to photos.await()
        }
    }.onSuccess { (loaded, photos) ->
        state.value = state.value.copy(
            selectedPoi = loaded,
            selectedPhotos = photos,
            pois = state.value.pois.map { if (it.id == loaded.id) loaded else it },
        )
    }.onFailure { error ->
        state.value = state.value.copy(error = error.toApiFailure("POI konnte nicht geöffnet werden.").message)
    }
}
