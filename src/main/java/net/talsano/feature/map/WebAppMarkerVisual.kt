/*
 * Describes a marker's glyph, color and shape; featured defaults to false when omitted.
 */
package net.talsano.feature.map

internal data class WebAppMarkerVisual(
    val glyph: String,
    val color: Int,
    val shape: String,
    val featured: Boolean = false,
)
