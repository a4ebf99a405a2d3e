/*
 * Models one GeoJSON-style feature; every part has a default, so a feature can be built without
 * arguments.
 */
package net.talsano.core.model

data class GeocodeFeature(
    val type: String = "Feature",
    val geometry: GeocodeGeometry = GeocodeGeometry(),
    val properties: GeocodeProperties = GeocodeProperties()
)
