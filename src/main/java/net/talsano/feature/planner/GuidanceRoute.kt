package net.talsano.feature.planner

import net.talsano.core.model.GeoPoint

/** A route with its geometry and guidance steps. */
data class GuidanceRoute(
    val id: String,
    val label: String,
    val geometry: List<GeoPoint>,
    val steps: List<GuidanceStep>,
    val distanceMeters: Double,
    val durationSeconds: Double,
)
