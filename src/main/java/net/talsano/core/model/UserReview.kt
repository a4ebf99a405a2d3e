/*
 * A user's review of a station, stored together with that station's display details.
 */
package net.talsano.core.model

data class UserReview(
    val id: Long,
    val station_id: Long,
    val rating: Int,
    val comment: String? = null,
    val created_at: String? = null,
    val station_name: String,
    val station_type: String? = null,
    val address: String? = null,
    val city: String? = null,
    val photo_url: String? = null
)
