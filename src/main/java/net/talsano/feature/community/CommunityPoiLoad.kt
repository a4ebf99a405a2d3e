/*
 * Fetches one POI by id and hands it to onPlanToPoi when the response carries data; a response
 * without data or a thrown error becomes an error notice instead, and busyAction names the POI for
 * as long as the request runs.
 */
package net.talsano.feature.community

import androidx.compose.runtime.MutableState
import net.talsano.core.model.Poi
import net.talsano.core.network.TalsaNoApi

internal suspend fun loadCommunityPoi(
    poiId: Long,
    busyAction: MutableState<String?>,
    api: TalsaNoApi,
    onPlanToPoi: (Poi) -> Unit,
    notice: MutableState<CommunityNotice?>,
) {
    busyAction.value = "poi:$poiId"
    runCatching { api.poi(poiId) }
        .onSuccess { response ->
            val poi = response.data
            if (poi != null) {
                onPlanToPoi(poi)
            } else {
                notice.value = CommunityNotice(response.message ?: "POI konnte nicht geladen werden.", CommunityNoticeKind.ERROR)
            }
        }
        .onFailure { error ->
            notice.value = CommunityNotice(communityMessage(error, "POI konnte nicht geladen werden."), CommunityNoticeKind.ERROR)
        }
    // Cleared after success and failure alike, so the busy marker does not stay set.
    busyAction.value = null
}
