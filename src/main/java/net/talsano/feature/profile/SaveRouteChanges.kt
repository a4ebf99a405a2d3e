/*
 * Sends edits for one route to the server while its id is marked busy. On success the returned
 * record replaces its list entry, the editing state is cleared and the change callback fires. Any
 * failure writes to editErrorState and keeps the editing state set.
 */
package net.talsano.feature.profile

import androidx.compose.runtime.MutableState
import net.talsano.core.model.RouteUpdateRequest
import net.talsano.core.model.SavedRoute
import net.talsano.core.network.TalsaNoApi

internal suspend fun saveRouteChanges(
    route: SavedRoute,
    api: TalsaNoApi,
    request: RouteUpdateRequest,
    onDataChanged: () -> Unit,
    busyRouteIdState: MutableState<Long?>,
    editErrorState: MutableState<String?>,
    routesState: MutableState<List<SavedRoute>>,
    editingRouteState: MutableState<SavedRoute?>,
) {
    busyRouteIdState.value = route.id
    editErrorState.value = null
    try {
        val response = api.updateRoute(route.id, request)
        val updated = response.data
        if (response.success && updated != null) {
            // Matches on the id the server returned, so matching entries are replaced in place and
            // list order is kept.
            routesState.value = routesState.value.map { if (it.id == updated.id) updated else it }
            editingRouteState.value = null
            onDataChanged()
        } else {
            editErrorState.value = response.message ?: "Tour konnte nicht gespeichert werden."
        }
    } catch (error: Throwable) {
        editErrorState.value = error.uiMessage("Tour konnte nicht gespeichert werden.")
    }
    busyRouteIdState.value = null
}
