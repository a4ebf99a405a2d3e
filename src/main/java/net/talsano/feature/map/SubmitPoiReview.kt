/*
 * Posts a rating and comment for a POI. On success it sets a notice and calls openPoi to reload
 * the POI. On failure it shows the error message or a fallback text.
 */
package net.talsano.feature.map

import androidx.compose.runtime.MutableState
import net.talsano.core.model.Poi
import net.talsano.core.model.PoiReviewRequest
import net.talsano.core.network.TalsaNoApi

internal suspend fun submitPoiReview(
    api: TalsaNoApi,
    poi: Poi,
    rating: Int,
    comment: String,
    state: MutableState<MapUiState>
) {
    // Any exception thrown by the request goes to the onFailure branch.
    runCatching { api.reviewPoi(poi.id, PoiReviewRequest(rating = rating, comment = comment)) }
        .onSuccess {
            state.value = state.value.copy(notice = "Bewertung wurde gespeichert.")
            // Reload the POI so the new review shows up
            openPoi(state, api, poi)
        }
        .onFailure { error ->
            state.value = state.value.copy(
                notice = error.message ?: "Bewertung konnte nicht gespeichert werden."
            )
        }
}
