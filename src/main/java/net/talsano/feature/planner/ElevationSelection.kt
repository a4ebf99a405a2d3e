/*
 * Pairs a route index with one elevation value for selection.
 */
package net.talsano.feature.planner

internal data class ElevationSelection(
    val routeIndex: Int,
    val elevation: Double,
)
