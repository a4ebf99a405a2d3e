/*
 * Callable object that launches a coroutine to load the full record of one route into
 * detailRouteState. The route's id stays in busyRouteIdState during the request. Failures go to
 * errorState and leave the detail state untouched.
 */
package net.talsano.feature.profile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.talsano.core.model.SavedRoute
import net.talsano.core.network.TalsaNoApi

internal class RouteDetailLoader(
    private val scope: CoroutineScope,
    private val route: SavedRoute,
    private val api: TalsaNoApi,
    private val busyRouteIdState: MutableState<Long?>,
    private val detailRouteState: MutableState<SavedRoute?>,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            busyRouteIdState.value = route.id
            try {
                val response = api.route(route.id)
                val detail = response.data
                // A successful response without data counts as a failure and reports the server
                // message or the fallback text.
                if (response.success && detail != null) {
                    detailRouteState.value = detail
                } else {
                    errorState.value = response.message ?: "Tourdetails konnten nicht geladen werden."
                }
            } catch (error: Throwable) {
                errorState.value = error.uiMessage("Tourdetails konnten nicht geladen werden.")
            }
            busyRouteIdState.value = null
        }
    }

}
