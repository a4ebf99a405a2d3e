package net.talsano.feature.planner

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import net.talsano.core.model.GeoPoint

/** Great-circle distance in metres between two points. */
internal fun distanceMeters(from: GeoPoint, to: GeoPoint): Double {
    val dLat = Math.toRadians(to.lat - from.lat)
    val dLng = Math.toRadians(to.lng - from.lng)
    val a = sin(dLat / 2) * sin(dLat / 2) +
        cos(Math.toRadians(from.lat)) * cos(Math.toRadians(to.lat)) * sin(dLng / 2) * sin(dLng / 2)
    return 2 * 6_371_000.0 * asin(sqrt(a.coerceIn(0.0, 1.0)))
}

/** Distance along the route from its first point to each point: 0.0 first, the length last. */
internal fun routeCumulativeDistances(geometry: List<GeoPoint>): List<Double> {
    var total = 0.0
    return geometry.mapIndexed { index, point ->
        if (index > 0) total += distanceMeters(geometry[index - 1], point)
        total
    }
}
