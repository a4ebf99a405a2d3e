/*
 * Groups geocode results as a list of features, which is empty by default.
 */
package net.talsano.core.model

data class GeocodeFeatureCollection(
    val type: String = "FeatureCollection",
    val features: List<GeocodeFeature> = emptyList()
)
