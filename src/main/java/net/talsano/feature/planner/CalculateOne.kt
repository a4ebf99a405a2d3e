/*
 * Turns the planner's current state into one routing request for a single variant, then maps the
 * first returned feature into a PlannedRoute. The value of selectedRouteType decides which points
 * are sent and whether round-trip options are attached. The returned positions are split into map
 * points and optional elevations. It throws when the service returns no feature or fewer than two
 * usable positions.
 */
package net.talsano.feature.planner

import android.content.Context

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlin.math.roundToInt

import net.talsano.core.model.GeoPoint
import net.talsano.core.model.PlannedRoute
import net.talsano.core.model.PlannerWaypoint
import net.talsano.core.model.RoundTripOptions
import net.talsano.core.model.RouteOptions
import net.talsano.core.model.RouteRequest
import net.talsano.core.network.TalsaNoApi
import net.talsano.core.network.selectedLanguageTag

/**
 * These route type values are compared against selectedRouteType and copied onto the resulting
 * PlannedRoute.
 */
internal const val ROUTE_TYPE_NORMAL = "normal"
internal const val ROUTE_TYPE_OUT_AND_BACK = "out_and_back"
internal const val ROUTE_TYPE_ROUND_TRIP = "round_trip"

/**
 * Plans one variant: a round trip asks for roundTripKm around the start, out & back rides the
 * waypoints and returns the same way, a normal tour goes from start via the stops to the destination.
 */
internal suspend fun calculateOne(
    api: TalsaNoApi,
    context: Context,
    orderedWaypoints: State<List<PlannerWaypoint>>,
    selectedRouteType: MutableState<String>,
    start: MutableState<PlannerWaypoint?>,
    roundTripKm: MutableFloatState,
    variant: RouteVariant,
): PlannedRoute {
    val routeType = selectedRouteType.value
    // A round trip sends only the start point. If start is null the list is empty, and the request
    // carries no coordinates.
    val waypoints = if (routeType == ROUTE_TYPE_ROUND_TRIP) listOfNotNull(start.value) else orderedWaypoints.value
    // Out and back appends the reversed list without its first element, so the turning point is
    // not sent twice. For example, A, B, C becomes A, B, C, B, A.
    val points = waypoints.map { it.point }.let { if (routeType == ROUTE_TYPE_OUT_AND_BACK) it + it.reversed().drop(1) else it }
    // Coordinates are sent as [lng, lat] pairs, matching the GeoJSON order that the response uses
    // too.
    val response = api.planRoute(
        RouteRequest(
            coordinates = points.map { listOf(it.lng, it.lat) },
            profile = variant.profile,
            preference = variant.preference,
            language = selectedLanguageTag(context),
            options = if (routeType == ROUTE_TYPE_ROUND_TRIP) {
                // The length is given in whole metres. For example, 12.34 km becomes 12340.
                RouteOptions(round_trip = RoundTripOptions(length = (roundTripKm.floatValue * 1000).roundToInt()))
            } else {
                null
            },
        ),
    )
    // Only the first feature is used; any further features in the response are ignored.
    val feature = response.features.firstOrNull() ?: error("Für diese Punkte wurde keine Route gefunden.")
    // GeoJSON positions are [lng, lat, elevation?]; elevations are kept only when every point has one.
    val coordinates = feature.geometry.coordinates.filter { it.size >= 2 }
    // Positions with fewer than two numbers are dropped first, and if under two remain, this
    // counts as no route.
    if (coordinates.size < 2) error("Für diese Punkte wurde keine Route gefunden.")
    // The id appends the current time, so two calculations of the same variant get different ids.
    return PlannedRoute(
        id = "${variant.id}-${System.currentTimeMillis()}",
        label = variant.label,
        profile = variant.profile,
        surface = variant.surface,
        routeType = routeType,
        geometry = coordinates.map { GeoPoint(it[1], it[0]) },
        elevations = if (coordinates.all { it.size >= 3 }) coordinates.map { it[2] } else emptyList(),
        summary = feature.properties.summary,
        segments = feature.properties.segments,
        waypoints = waypoints,
    )
}
