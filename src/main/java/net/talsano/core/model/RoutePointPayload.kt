/*
 * A latitude/longitude point whose elevation may be left null.
 */
package net.talsano.core.model

data class RoutePointPayload(
    val lat: Double,
    val lng: Double,
    val elevation: Double? = null
)
