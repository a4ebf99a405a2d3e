/*
 * Turns layer choices into raster tile sources for the map. resolveBaseTiles gives STANDARD the
 * light or dark OpenStreetMap source depending on the theme, and gives the other two layers fixed
 * imagery or topographic servers, each with its own zoom cap. The overlay builders return sources
 * meant to sit over the base, each with an id, attribution, zoom cap and partial opacity.
 */
package net.talsano.core.model

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

fun MapBaseLayer.resolveBaseTiles(config: TileConfig?, darkTheme: Boolean = false): ResolvedRasterTiles {
  return when (this) {
    MapBaseLayer.STANDARD -> if (darkTheme) darkMapTiles() else lightMapTiles()
    MapBaseLayer.SATELLITE -> ResolvedRasterTiles(
      urls = listOf("https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}"),
      attribution = "© Esri, Maxar, Earthstar Geographics",
      maxZoom = 19,
    )
    MapBaseLayer.TOPOGRAPHY -> ResolvedRasterTiles(
      urls = listOf("https://tile.opentopomap.org/{z}/{x}/{y}.png"),
      attribution = "© OpenStreetMap contributors · © OpenTopoMap (CC-BY-SA)",
      maxZoom = 17,
    )
  }
}

fun cyclingOverlayTiles(): RasterOverlayTiles {
  return RasterOverlayTiles(
    id = "cycling",
    urls = listOf("https://tile.waymarkedtrails.org/cycling/{z}/{x}/{y}.png"),
    attribution = "© Waymarked Trails",
    maxZoom = 19,
    opacity = 0.78f,
  )
}

/**
 * The key is trimmed first. A blank key yields null, so no traffic overlay is built. Otherwise the
 * key is URL-encoded so characters such as & or + stay inside the key parameter.
 */
fun trafficOverlayTiles(apiKey: String): RasterOverlayTiles? {
  val key = apiKey.trim()
  if (key.isBlank()) return null
  val encodedKey = URLEncoder.encode(key, StandardCharsets.UTF_8.toString())
  return RasterOverlayTiles(
    id = "traffic",
    urls = listOf(
      "https://api.tomtom.com/maps/orbis/traffic/flow/raster/tile/{z}/{x}/{y}?apiVersion=2&key=$encodedKey&style=light&tileSize=256",
    ),
    attribution = "© TomTom Traffic",
    maxZoom = 22,
    opacity = 0.84f,
  )
}

fun lightMapTiles(): ResolvedRasterTiles {
  return ResolvedRasterTiles(
    urls = listOf("https://tile.openstreetmap.org/{z}/{x}/{y}.png"),
    attribution = "© OpenStreetMap contributors · OpenFreeMap",
    maxZoom = 20,
    styleUrl = "https://tiles.openfreemap.org/styles/positron",
  )
}

/**
 * Same raster URL, attribution and zoom cap as lightMapTiles; only the style URL differs.
 */
fun darkMapTiles(): ResolvedRasterTiles {
  return ResolvedRasterTiles(
    urls = listOf("https://tile.openstreetmap.org/{z}/{x}/{y}.png"),
    attribution = "© OpenStreetMap contributors · OpenFreeMap",
    maxZoom = 20,
    styleUrl = "https://tiles.openfreemap.org/styles/dark",
  )
}
