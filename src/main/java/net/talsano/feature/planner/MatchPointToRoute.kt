package net.talsano.feature.planner

import kotlin.math.cos
import kotlin.math.hypot
import net.talsano.core.model.GeoPoint

/**
 * Snaps [point] onto the nearest segment of [geometry] (flat metres around the point, enough for
 * the few hundred metres that matter here). [cumulative] holds the distance from the start to each
 * geometry point; null when the two lists don't fit together or the geometry is empty.
 */
internal fun matchPointToRoute(geometry: List<GeoPoint>, cumulative: List<Double>, point: GeoPoint): RouteMatch? {
    if (geometry.isEmpty() || cumulative.size != geometry.size) return null
    val metersPerLat = 111_320.0
    val metersPerLng = metersPerLat * cos(Math.toRadians(point.lat))
    var best: RouteMatch? = null
    for (i in 0 until maxOf(1, geometry.lastIndex)) {
        val a = geometry[i]
        val b = geometry.getOrElse(i + 1) { a }
        val ax = (a.lng - point.lng) * metersPerLng
        val ay = (a.lat - point.lat) * metersPerLat
        val dx = (b.lng - point.lng) * metersPerLng - ax
        val dy = (b.lat - point.lat) * metersPerLat - ay
        val lengthSquared = dx * dx + dy * dy
        val t = if (lengthSquared > 0.0) ((-ax * dx - ay * dy) / lengthSquared).coerceIn(0.0, 1.0) else 0.0
        val distance = hypot(ax + t * dx, ay + t * dy)
        if (best == null || distance < best.distanceToRouteMeters) {
            val progress = cumulative[i] + t * (cumulative.getOrElse(i + 1) { cumulative[i] } - cumulative[i])
            best = RouteMatch(i, progress, distance, GeoPoint(a.lat + t * (b.lat - a.lat), a.lng + t * (b.lng - a.lng)))
        }
    }
    return best
}
