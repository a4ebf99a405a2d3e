package net.talsano.feature.map

import net.talsano.core.model.Poi

// Cluster cell accumulator: collected POIs and the sums of their world coordinates.
internal data class PoiClusterCell(
    val pois: MutableList<Poi> = mutableListOf(),
    var sumWorldX: Double = 0.0,
    var sumWorldY: Double = 0.0,
)
