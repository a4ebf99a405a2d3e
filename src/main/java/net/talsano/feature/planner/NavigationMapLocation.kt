/*
 * Holds a map point with its bearing and optional accuracy in meters.
 */
package net.talsano.feature.planner

import net.talsano.core.model.GeoPoint

internal data class NavigationMapLocation(
    val point: GeoPoint,
    val bearing: Float,
    val accuracyMeters: Float?
)
