package net.talsano.feature.planner

private data class DeviceHeadingReading(
    val bearing: Float,
    val accuracy: Int,
)
