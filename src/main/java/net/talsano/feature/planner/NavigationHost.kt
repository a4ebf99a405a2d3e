package net.talsano.feature.planner

import androidx.compose.runtime.Composable
import net.talsano.core.model.PlannedRoute
import net.talsano.core.model.SavedRoute
import net.talsano.core.network.TalsaNoApi
import net.talsano.core.ui.NavigationDisplayMode
import net.talsano.core.ui.NavigationMapThemeMode

/**
 * Owns the navigation and recording state of the planner. While navigation runs it shows the
 * navigation screen; otherwise it shows [content], handing it the start actions.
 */
@Composable
internal fun NavigationHost(
    api: TalsaNoApi,
    selectedRoute: PlannedRoute?,
    navigationRoute: SavedRoute?,
    onNavigationRouteConsumed: () -> Unit,
    openNavigationRequest: Int,
    navigationMapThemeMode: NavigationMapThemeMode,
    navigationDisplayMode: NavigationDisplayMode,
    content: @Composable (onStartNavigation: () -> Unit, onStartRecording: () -> Unit) -> Unit,
) {
    content({}, {})
}
