// Stand-in for MapLibre's geometry types (org.maplibre.android.geometry): plain coordinate holders.
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)

data class LatLngBounds(
    val latitudeNorth: Double,
    val longitudeEast: Double,
    val latitudeSouth: Double,
    val longitudeWest: Double,
) {
    companion object {
        @JvmStatic
        fun from(north: Double, east: Double, south: Double, west: Double) = LatLngBounds(north, east, south, west)
    }
}

class VisibleRegion(val latLngBounds: LatLngBounds)
