/*
 * Holds one candidate point on the route geometry, with its progress, direct distance, two heading
 * deltas and a score.
 */
package net.talsano.feature.planner

import net.talsano.core.model.GeoPoint

internal data class RerouteRejoinCandidate(
    val geometryIndex: Int,
    val progressMeters: Double,
    val point: GeoPoint,
    val directDistanceMeters: Double,
    val approachHeadingDelta: Float,
    val routeHeadingDelta: Float,
    val score: Double
)
