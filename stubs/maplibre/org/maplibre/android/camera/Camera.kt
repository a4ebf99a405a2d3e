// Stand-in for MapLibre's camera types (org.maplibre.android.camera): a camera is a target and a zoom.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

data class CameraPosition(val target: LatLng?, val zoom: Double)

class CameraUpdate internal constructor(val target: LatLng, val zoom: Double)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double) = CameraUpdate(latLng, zoom)
}
