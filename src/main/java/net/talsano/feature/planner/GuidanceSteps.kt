package net.talsano.feature.planner

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import net.talsano.core.model.GeoPoint
import net.talsano.core.model.PlannedRoute
import net.talsano.core.model.RouteStep
import net.talsano.core.ui.normalizeSignedDegrees
import net.talsano.core.ui.tr

/**
 * The route's own steps (ORS way_points are indices into the whole geometry, clamped here), with
 * the spoken fallback for blank instructions. A route without steps gets steps from its geometry.
 */
internal fun buildGuidanceSteps(route: PlannedRoute): List<GuidanceStep> {
    val last = route.geometry.lastIndex
    if (last < 1) return emptyList()
    return route.segments.flatMap { it.steps }.map { step ->
        GuidanceStep(
            type = step.type,
            instruction = step.instruction.ifBlank { maneuverFallbackText(step.type) },
            name = step.name?.takeIf { it.isNotBlank() },
            startIndex = (step.way_points.firstOrNull() ?: 0).coerceIn(0, last),
            endIndex = (step.way_points.lastOrNull() ?: 0).coerceIn(0, last),
            exitNumber = step.exit_number,
        )
    }.ifEmpty { generateGuidanceSteps(route.geometry) }
}

/**
 * Steps from the geometry alone: depart at the first point, a turn wherever the course changes by
 * 35° or more (slight below 60°, sharp from 135°), arrival at the last point.
 */
internal fun generateGuidanceSteps(geometry: List<GeoPoint>): List<GuidanceStep> {
    if (geometry.size < 2) return emptyList()
    val turns = (1 until geometry.lastIndex).mapNotNull { i ->
        if (geometry[i] == geometry[i - 1] || geometry[i] == geometry[i + 1]) return@mapNotNull null
        val delta = normalizeSignedDegrees(bearingDegrees(geometry[i], geometry[i + 1]) - bearingDegrees(geometry[i - 1], geometry[i]))
        when {
            abs(delta) < 35f -> null
            abs(delta) < 60f -> i to if (delta < 0f) 4 else 5
            abs(delta) < 135f -> i to if (delta < 0f) 0 else 1
            else -> i to if (delta < 0f) 2 else 3
        }
    }
    val maneuvers = listOf(0 to 11) + turns + (geometry.lastIndex to 10)
    return maneuvers.mapIndexed { k, (start, type) ->
        GuidanceStep(type, maneuverFallbackText(type), null, start, maneuvers.getOrNull(k + 1)?.first ?: start)
    }
}

/** Spoken text for an ORS maneuver type when the step brings no instruction. */
internal fun maneuverFallbackText(type: Int): String = tr(
    when (type) {
        0 -> "Links abbiegen"
        1 -> "Rechts abbiegen"
        2 -> "Scharf links abbiegen"
        3 -> "Scharf rechts abbiegen"
        4 -> "Leicht links abbiegen"
        5 -> "Leicht rechts abbiegen"
        7 -> "In den Kreisverkehr einfahren"
        8 -> "Kreisverkehr verlassen"
        9 -> "Wenden"
        10 -> "Ziel erreicht."
        11 -> "Losfahren"
        12 -> "Links halten"
        13 -> "Rechts halten"
        else -> "Der Route weiter folgen."
    }
)

/** The first step whose maneuver point lies ahead of [progressMeters], with the distance to it. */
internal fun upcomingManeuver(steps: List<GuidanceStep>, cumulative: List<Double>, progressMeters: Double): UpcomingManeuver? =
    steps.withIndex().firstNotNullOfOrNull { (index, step) ->
        val at = cumulative.getOrNull(step.startIndex)?.takeIf { it > progressMeters } ?: return@firstNotNullOfOrNull null
        val routeStep = RouteStep(type = step.type, instruction = step.instruction, name = step.name, way_points = listOf(step.startIndex, step.endIndex), exit_number = step.exitNumber)
        UpcomingManeuver(IndexedRouteStep(index, routeStep, step.startIndex, step.endIndex), at - progressMeters)
    }

private fun bearingDegrees(from: GeoPoint, to: GeoPoint): Float {
    val lat1 = Math.toRadians(from.lat)
    val lat2 = Math.toRadians(to.lat)
    val dLng = Math.toRadians(to.lng - from.lng)
    return Math.toDegrees(atan2(sin(dLng) * cos(lat2), cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLng))).toFloat()
}
