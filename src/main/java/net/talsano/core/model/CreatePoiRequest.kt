/*
 * Describes a new point of interest: name, type and coordinates are required, and every other
 * field defaults to null.
 */
package net.talsano.core.model

data class CreatePoiRequest(
    val name: String,
    val type: String,
    val latitude: Double,
    val longitude: Double,
    val address: String? = null,
    val city: String? = null,
    val zip: String? = null,
    val opening_hours: String? = null,
    val description: String? = null,
    val amenities: String? = null
)
