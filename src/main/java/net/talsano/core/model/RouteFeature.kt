package net.talsano.core.model

// GeoJSON Feature model for route geometry
data class RouteFeature(
    val type: String = "Feature",
    val geometry: RouteGeometry,
    val properties: RouteProperties = RouteProperties(),
    val bbox: List<Double>? = null
)
