/*
 * Pairs a float heading bearing with an integer accuracy value.
 */
package net.talsano.feature.planner

internal data class DeviceHeadingReading(
    val bearing: Float,
    val accuracy: Int,
)
