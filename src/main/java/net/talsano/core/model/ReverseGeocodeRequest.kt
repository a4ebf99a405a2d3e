/*
 * Holds a latitude/longitude pair and a result count that defaults to one.
 */
package net.talsano.core.model

data class ReverseGeocodeRequest(
    val lat: Double,
    val lng: Double,
    val size: Int = 1
)
