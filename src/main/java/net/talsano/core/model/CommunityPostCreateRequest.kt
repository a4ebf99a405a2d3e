/*
 * New-post input: visibility defaults to public; all other fields default to null, so any may be
 * omitted.
 */
package net.talsano.core.model

data class CommunityPostCreateRequest(
    val content: String? = null,
    val visibility: String = "public",
    val route_id: Long? = null,
    val station_id: Long? = null,
    val location_name: String? = null,
    val location_lat: Double? = null,
    val location_lng: Double? = null,
)
