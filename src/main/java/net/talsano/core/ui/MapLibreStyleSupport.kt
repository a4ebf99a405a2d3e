/*
 * Builds a MapLibre style: with no usable style URL it loads the JSON returned by the fallback
 * lambda, otherwise it loads the URL and adds each overlay as a raster source plus a raster layer,
 * using the overlay's tile URLs, max zoom, attribution, tile size and opacity.
 */
package net.talsano.core.ui

import net.talsano.core.model.RasterOverlayTiles
import net.talsano.core.model.ResolvedRasterTiles
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.RasterLayer
import org.maplibre.android.style.sources.RasterSource
import org.maplibre.android.style.sources.TileSet

fun talsanoMapStyleBuilder(
    base: ResolvedRasterTiles,
    overlays: List<RasterOverlayTiles> = emptyList(),
    rasterFallbackJson: () -> String
): Style.Builder {
    // A null URL and a whitespace-only URL both end up blank, so the fallback lambda runs only in
    // that case, and that style never gets the overlays.
    val styleUrl = base.styleUrl?.trim().orEmpty()
    if (styleUrl.isBlank()) return Style.Builder().fromJson(rasterFallbackJson())

    return Style.Builder().fromUri(styleUrl).also { builder ->
        overlays.forEach { overlay ->
            val sourceId = "talsano-overlay-${overlay.id}"
            val tileSet = TileSet("2.1.0", *overlay.urls.toTypedArray()).apply {
                maxZoom = overlay.maxZoom.toFloat()
                setAttribution(overlay.attribution)
            }
            // Sources and layers are added in list order, and each layer's ID is its source ID
            // with a "-layer" suffix.
            builder.withSource(RasterSource(sourceId, tileSet, overlay.tileSize))
            builder.withLayer(
                RasterLayer("$sourceId-layer", sourceId).withProperties(
                    PropertyFactory.rasterOpacity(overlay.opacity),
                    PropertyFactory.rasterFadeDuration(180f)
                )
            )
        }
    }
}
