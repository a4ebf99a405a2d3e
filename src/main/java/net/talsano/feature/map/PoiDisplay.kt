package net.talsano.feature.map

import android.graphics.Color
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan
import net.talsano.core.model.MapLayerSelection
import net.talsano.core.model.Poi
import net.talsano.core.model.PoiCategory
import net.talsano.core.model.RasterOverlayTiles
import net.talsano.core.model.ResolvedRasterTiles
import org.json.JSONArray
import org.json.JSONObject

/** From this zoom on every POI is drawn on its own. */
internal const val CLUSTER_MAX_ZOOM = 15.0

/** Screen size of a cluster cell in 512-px-tile pixels. */
private const val CLUSTER_CELL_PX = 64.0

/** A category filter matches the category's own id and every type it groups. */
internal fun PoiFilters.matches(poi: Poi, categories: List<PoiCategory>): Boolean {
    val type = type ?: return true
    return poi.type == type || categories.firstOrNull { it.id == type }?.types.orEmpty().contains(poi.type)
}

internal fun categoryOf(poi: Poi, categories: List<PoiCategory>): PoiCategory? =
    categories.firstOrNull { poi.type in it.types } ?: categories.firstOrNull { it.id == poi.type }

internal fun webAppMarkerVisual(poi: Poi, categories: List<PoiCategory>): WebAppMarkerVisual {
    val category = categoryOf(poi, categories)
    return WebAppMarkerVisual(
        glyph = category?.marker_emoji ?: "📍",
        color = runCatching { Color.parseColor(category?.marker_color) }.getOrDefault(Color.rgb(46, 125, 50)),
        shape = category?.marker_shape ?: "circle",
        featured = poi.featured_id != null,
    )
}

/** Web Mercator position of a point as fractions (0..1) of the world. */
private fun world(lat: Double, lng: Double): Pair<Double, Double> {
    val rad = lat.coerceIn(-85.05112878, 85.05112878) * PI / 180
    return (lng + 180) / 360 to (1 - ln(tan(rad) + 1 / kotlin.math.cos(rad)) / PI) / 2
}

/**
 * Groups POIs whose positions fall into the same screen cell at this zoom. A cell with one POI (or
 * any cell from CLUSTER_MAX_ZOOM on) yields markers; a fuller cell one cluster at its POIs' centroid.
 */
internal fun poiDisplayGeoJson(pois: List<Poi>, categories: List<PoiCategory>, zoom: Double): PoiDisplayGeoJson {
    val worldPx = 512.0 * 2.0.pow(zoom)
    val cells = linkedMapOf<Pair<Long, Long>, PoiClusterCell>()
    pois.forEach { poi ->
        val (x, y) = world(poi.latitude, poi.longitude)
        val cell = cells.getOrPut(floor(x * worldPx / CLUSTER_CELL_PX).toLong() to floor(y * worldPx / CLUSTER_CELL_PX).toLong()) { PoiClusterCell() }
        cell.pois += poi
        cell.sumWorldX += x
        cell.sumWorldY += y
    }
    val (clustered, single) = cells.values.partition { zoom < CLUSTER_MAX_ZOOM && it.pois.size > 1 }
    val markers = single.flatMap { it.pois }.map { poi ->
        val visual = webAppMarkerVisual(poi, categories)
        pointFeature(poi.latitude, poi.longitude).apply {
            put("properties", JSONObject()
                .put("id", poi.id).put("name", poi.name).put("glyph", visual.glyph)
                .put("color", String.format("#%06X", visual.color and 0xFFFFFF)).put("shape", visual.shape).put("featured", visual.featured))
        }
    }
    val clusters = clustered.map { cell ->
        val n = cell.pois.size
        val lat = atan(sinh(PI * (1 - 2 * cell.sumWorldY / n))) * 180 / PI
        PoiManualCluster(lat, cell.sumWorldX / n * 360 - 180, n)
    }
    return PoiDisplayGeoJson(featureCollection(markers), clusters)
}

internal fun pointFeature(lat: Double, lng: Double): JSONObject = JSONObject()
    .put("type", "Feature")
    .put("geometry", JSONObject().put("type", "Point").put("coordinates", JSONArray().put(lng).put(lat)))

internal fun featureCollection(features: List<JSONObject>): String =
    JSONObject().put("type", "FeatureCollection").put("features", JSONArray(features)).toString()

internal fun List<PoiManualCluster>.toGeoJson(): String = featureCollection(map { cluster ->
    pointFeature(cluster.latitude, cluster.longitude).put("properties", JSONObject().put("count", cluster.count))
})

/** The overlays the selection asks for; radar only once its feed was read. */
internal fun selectedOverlays(selection: MapLayerSelection, radar: RasterOverlayTiles?, traffic: RasterOverlayTiles?): List<RasterOverlayTiles> =
    listOfNotNull(
        net.talsano.core.model.cyclingOverlayTiles().takeIf { selection.cycling },
        radar.takeIf { selection.weatherRadar },
        traffic.takeIf { selection.traffic },
    )

/** A MapLibre style (version 8) of raster sources: the base, then each overlay above it. */
internal fun rasterStyleJson(base: ResolvedRasterTiles, overlays: List<RasterOverlayTiles>): String {
    val sources = JSONObject().put("base", JSONObject().put("type", "raster").put("tiles", JSONArray(base.urls))
        .put("tileSize", 256).put("maxzoom", base.maxZoom).put("attribution", base.attribution))
    val layers = JSONArray().put(JSONObject().put("id", "base").put("type", "raster").put("source", "base"))
    overlays.forEach { overlay ->
        val id = "talsano-overlay-${overlay.id}"
        sources.put(id, JSONObject().put("type", "raster").put("tiles", JSONArray(overlay.urls))
            .put("tileSize", overlay.tileSize).put("maxzoom", overlay.maxZoom).put("attribution", overlay.attribution))
        layers.put(JSONObject().put("id", "$id-layer").put("type", "raster").put("source", id)
            .put("paint", JSONObject().put("raster-opacity", overlay.opacity.toDouble())))
    }
    return JSONObject().put("version", 8).put("sources", sources).put("layers", layers).toString()
}
