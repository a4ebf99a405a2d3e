/*
 * Wraps the start of navigation for one saved route as a no-argument callback. Each call launches
 * a coroutine in the given scope that hands the stored route, API, callback and shared busy and
 * error state to startNavigation.
 */
package net.talsano.feature.profile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.talsano.core.model.SavedRoute
import net.talsano.core.network.TalsaNoApi

internal class StartNavigationAction(
    private val scope: CoroutineScope,
    private val route: SavedRoute,
    private val api: TalsaNoApi,
    private val onStartNavigation: (SavedRoute) -> Unit,
    private val busyId: MutableState<Long?>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch { startNavigation(route, api, onStartNavigation, busyId, error) }
    }
}
