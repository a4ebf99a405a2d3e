/*
 * Groups a glyph string, an integer color and a shape string into one value-compared record.
 */
package net.talsano.feature.planner

internal data class PlannerPoiVisual(
    val glyph: String,
    val color: Int,
    val shape: String,
)
