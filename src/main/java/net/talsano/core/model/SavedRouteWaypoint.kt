/*
 * One point of a saved route: coordinates are required, elevation is optional and sequence
 * defaults to 0.
 */
package net.talsano.core.model

data class SavedRouteWaypoint(
    val latitude: Double,
    val longitude: Double,
    val elevation: Double? = null,
    val sequence: Int = 0,
)
