/*
 * Pairs a single GeoPoint with an elevation value as one immutable record.
 */
package net.talsano.feature.planner

import net.talsano.core.model.GeoPoint

internal data class RouteElevationFocus(
    val point: GeoPoint,
    val elevation: Double
)
