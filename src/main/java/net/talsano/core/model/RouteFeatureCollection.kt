package net.talsano.core.model

// GeoJSON FeatureCollection
data class RouteFeatureCollection(
    val type: String = "FeatureCollection",
    val features: List<RouteFeature> = emptyList(),
    val bbox: List<Double>? = null,
    val metadata: Map<String, Any>? = null
)
