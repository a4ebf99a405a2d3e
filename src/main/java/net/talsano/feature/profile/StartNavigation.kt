/*
 * Marks the route busy, fetches the full route by id, and calls onStartNavigation only when the
 * response reports success and carries data. Otherwise the server message, or the fallback text
 * when there is none, goes into error. A thrown failure is turned into a message by uiMessage, and
 * busyId is reset to null afterwards.
 */
package net.talsano.feature.profile

import androidx.compose.runtime.MutableState
import net.talsano.core.model.SavedRoute
import net.talsano.core.network.TalsaNoApi

/**
 * Fetches the full route (the list entry may lack its track) and hands it to onStartNavigation.
 */
internal suspend fun startNavigation(
    route: SavedRoute,
    api: TalsaNoApi,
    onStartNavigation: (SavedRoute) -> Unit,
    busyId: MutableState<Long?>,
    error: MutableState<String?>,
) {
    busyId.value = route.id
    try {
        val response = api.route(route.id)
        val detail = response.data
        if (response.success && detail != null) {
            onStartNavigation(detail)
        } else {
            error.value = response.message ?: "Die Tour konnte nicht für die Navigation geöffnet werden."
        }
    } catch (t: Throwable) {
        error.value = t.uiMessage("Die Tour konnte nicht für die Navigation geöffnet werden.")
    }
    busyId.value = null
}
