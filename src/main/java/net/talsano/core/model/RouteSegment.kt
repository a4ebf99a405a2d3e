/*
 * Holds a segment's totals, optional ascent and descent, and its steps.
 */
package net.talsano.core.model

data class RouteSegment(
    val distance: Double = 0.0,
    val duration: Double = 0.0,
    val ascent: Double? = null,
    val descent: Double? = null,
    val steps: List<RouteStep> = emptyList()
)
