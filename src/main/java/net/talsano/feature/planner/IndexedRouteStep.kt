package net.talsano.feature.planner

import net.talsano.core.model.RouteStep

/** A route step with its index and its start and end indices in the route geometry. */
internal data class IndexedRouteStep(
    val index: Int,
    val step: RouteStep,
    val startIndex: Int,
    val endIndex: Int,
)
