package net.talsano.core.model

/**
 * Resolved map tile configuration for the app (raster tiles).
 *
 * @property urls Tile URL templates.
 * @property attribution Basemap attribution.
 * @property maxZoom Maximum zoom level.
 * @property styleUrl Optional style URL.
 */
data class ResolvedRasterTiles(
    val urls: List<String>,
    val attribution: String,
    val maxZoom: Int,
    val styleUrl: String? = null,
)
