package net.talsano.feature.planner

import net.talsano.core.model.PlannedRoute
import net.talsano.core.model.SavedRoute

/** A tour handed over for navigation, read from its GPX track; throws when it carries none. */
internal fun savedRouteToPlannedRoute(route: SavedRoute): PlannedRoute =
    parseGpxText(
        requireNotNull(route.gpx_data?.takeIf { it.isNotBlank() }),
        route.name,
        route.bike_profile ?: "cycling-regular",
        route.surface ?: "balanced",
    ).copy(id = "saved-${route.id}", label = route.name)
