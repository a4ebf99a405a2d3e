// Stand-in for MapLibre's style sources (org.maplibre.android.style.sources): a source keeps what it
// was given (tile URLs, GeoJSON text), so a run can read it back.
package org.maplibre.android.style.sources

abstract class Source(val id: String)

class TileSet(val tilejson: String, vararg tiles: String) {
    val tiles: List<String> = tiles.toList()
    var maxZoom: Float = 22f
    var attribution: String? = null
        private set

    fun setAttribution(value: String) { attribution = value }
}

class RasterSource(id: String, val tileSet: TileSet, val tileSize: Int) : Source(id)

class GeoJsonSource(id: String, geoJson: String) : Source(id) {
    var geoJson: String = geoJson
        private set

    fun setGeoJson(json: String) { geoJson = json }
}
