/*
 * Holds a latitude and longitude as two plain doubles, with no range checks.
 */
package net.talsano.core.model

data class GeoPoint(
    val lat: Double,
    val lng: Double
)
