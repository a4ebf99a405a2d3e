/*
 * Holds place fields that are all nullable and default to null, so a caller can build it with any
 * subset set and leave the rest null.
 */
package net.talsano.core.model

data class UpdatePoiRequest(
    val name: String? = null,
    val type: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val address: String? = null,
    val city: String? = null,
    val zip: String? = null,
    val opening_hours: String? = null,
    val description: String? = null,
    val amenities: String? = null
)
