/*
 * Fetches a POI by id and hands it to the planning callback, or sets an error notice if the
 * request fails.
 */
package net.talsano.feature.community

import androidx.compose.runtime.MutableState
import net.talsano.core.model.Poi
import net.talsano.core.network.TalsaNoApi

private suspend fun loadPoi(api: TalsaNoApi, poiId: Long, onPlanToPoi: (Poi) -> Unit, notice: MutableState<CommunityNotice?>) {
    runCatching { api.poi(poiId) }
        .onSuccess { envelope ->
            val poi = envelope.data
            // A successful response without data is dropped silently, with no callback and no
            // notice.
            if (poi != null) onPlanToPoi(poi)
        }
        .onFailure { throwable ->
            notice.value = CommunityNotice(communityMessage(throwable, "POI konnte nicht geladen werden."), CommunityNoticeKind.ERROR)
        }
}
