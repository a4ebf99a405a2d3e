/*
 * Holds the descriptive address parts of a geocode result; every field is optional and defaults to
 * null.
 */
package net.talsano.core.model

data class GeocodeProperties(
    val label: String? = null,
    val name: String? = null,
    val street: String? = null,
    val housenumber: String? = null,
    val postalcode: String? = null,
    val locality: String? = null,
    val city: String? = null,
    val country: String? = null
)
