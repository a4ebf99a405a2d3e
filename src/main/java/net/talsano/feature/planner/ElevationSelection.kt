package net.talsano.feature.planner

private data class ElevationSelection(
    val routeIndex: Int,
    val elevation: Double,
)
