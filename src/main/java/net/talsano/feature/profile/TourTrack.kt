package net.talsano.feature.profile

import net.talsano.core.model.GeoPoint

/**
 * Elevations are kept apart from points. Their sizes are not checked against each other here.
 */
internal data class TourTrack(
    val points: List<GeoPoint>,
    val elevations: List<Double>
)
