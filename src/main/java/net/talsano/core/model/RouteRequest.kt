/*
 * Carries the route coordinates, the only required field, with defaults asking for the
 * cycling-regular profile, text instructions in language "de", elevation, geometry and surface,
 * steepness and waytype extras.
 */
package net.talsano.core.model

data class RouteRequest(
    val coordinates: List<List<Double>>,
    val profile: String = "cycling-regular",
    val preference: String = "recommended",
    val instructions: Boolean = true,
    val elevation: Boolean = true,
    val geometry: Boolean = true,
    val language: String = "de",
    val instructions_format: String = "text",
    val options: RouteOptions? = null,
    val extra_info: List<String> = listOf("surface", "steepness", "waytype")
)
