/*
 * One chart point: route index, raw and display elevation, progress.
 */
package net.talsano.feature.planner

internal data class ElevationChartSample(
    val routeIndex: Int,
    val elevation: Double,
    val displayElevation: Double,
    val progress: Float,
)
