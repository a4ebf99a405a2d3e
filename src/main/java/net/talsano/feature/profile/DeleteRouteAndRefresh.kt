/*
 * Deletes a saved route through the API while its id is marked busy, then either removes it from
 * the local list or writes a message into the shared error state.
 */
package net.talsano.feature.profile

import androidx.compose.runtime.MutableState
import net.talsano.core.model.SavedRoute
import net.talsano.core.network.TalsaNoApi

internal suspend fun deleteRouteAndRefresh(
    route: SavedRoute,
    api: TalsaNoApi,
    onDataChanged: () -> Unit,
    busyRouteIdState: MutableState<Long?>,
    routesState: MutableState<List<SavedRoute>>,
    errorState: MutableState<String?>,
) {
    busyRouteIdState.value = route.id
    try {
        val response = api.deleteRoute(route.id)
        if (response.success) {
            // Removes every entry with this id from the local list, so the list updates without a
            // reload.
            routesState.value = routesState.value.filterNot { it.id == route.id }
            onDataChanged()
        } else {
            errorState.value = response.message ?: "Tour konnte nicht gelöscht werden."
        }
    } catch (error: Throwable) {
        errorState.value = error.uiMessage("Tour konnte nicht gelöscht werden.")
    }
    busyRouteIdState.value = null
}
