/*
 * Pairs a route id with a flag saying whether that route is bookmarked.
 */
package net.talsano.core.model

data class RouteBookmarkResult(
    val route_id: Long,
    val is_bookmarked: Boolean
)
