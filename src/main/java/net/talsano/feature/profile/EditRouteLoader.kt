/*
 * Callable object that launches a coroutine to fetch the full record of one route for editing. The
 * route id stays in busyRouteIdState for the whole request. On success the fetched record goes
 * into editingRouteState. Otherwise a message goes to the general errorState, not to the edit
 * error state.
 */
package net.talsano.feature.profile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.talsano.core.model.SavedRoute
import net.talsano.core.network.TalsaNoApi

internal class EditRouteLoader(
    private val scope: CoroutineScope,
    private val route: SavedRoute,
    private val api: TalsaNoApi,
    private val busyRouteIdState: MutableState<Long?>,
    private val editErrorState: MutableState<String?>,
    private val editingRouteState: MutableState<SavedRoute?>,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            busyRouteIdState.value = route.id
            // Clears any error left by an earlier save attempt before the new record loads.
            editErrorState.value = null
            try {
                val response = api.route(route.id)
                val detail = response.data
                if (response.success && detail != null) {
                    editingRouteState.value = detail
                } else {
                    errorState.value = response.message ?: "Tour konnte nicht zum Bearbeiten geladen werden."
                }
            } catch (error: Throwable) {
                errorState.value = error.uiMessage("Tour konnte nicht zum Bearbeiten geladen werden.")
            }
            busyRouteIdState.value = null
        }
    }

}
