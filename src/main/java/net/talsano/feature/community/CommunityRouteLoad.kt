/*
 * Fetches one saved route by id and passes it to onStartNavigation when the response carries data.
 * Otherwise it sets an error notice from the server message, the caught error or fixed text.
 */
package net.talsano.feature.community

import androidx.compose.runtime.MutableState
import net.talsano.core.model.SavedRoute
import net.talsano.core.network.TalsaNoApi

internal suspend fun loadCommunityRoute(
    routeId: Long,
    busyAction: MutableState<String?>,
    api: TalsaNoApi,
    onStartNavigation: (SavedRoute) -> Unit,
    notice: MutableState<CommunityNotice?>,
) {
    // The key includes the route id, for example "route:42" for routeId 42, so state can tell
    // which route is loading.
    busyAction.value = "route:$routeId"
    runCatching { api.route(routeId) }
        .onSuccess { response ->
            val route = response.data
            if (route != null) {
                onStartNavigation(route)
            } else {
                notice.value = CommunityNotice(response.message ?: "Tour konnte nicht geladen werden.", CommunityNoticeKind.ERROR)
            }
        }
        .onFailure { error ->
            notice.value = CommunityNotice(communityMessage(error, "Tour konnte nicht geladen werden."), CommunityNoticeKind.ERROR)
        }
    busyAction.value = null
}
