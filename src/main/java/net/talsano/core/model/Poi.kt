/*
 * Holds one point of interest as an immutable value, where id, name, type and latitude/longitude
 * are required and text details, rating, photo, featured and report data are optional.
 */
package net.talsano.core.model

/**
 * Every other field defaults to null, zero or an empty review list, so an instance can be built
 * from just the five required values.
 */
data class Poi(
    val id: Long,
    val name: String,
    val type: String,
    val latitude: Double,
    val longitude: Double,
    val description: String? = null,
    val address: String? = null,
    val city: String? = null,
    val zip: String? = null,
    val status: String? = null,
    val sockets: String? = null,
    val cost: String? = null,
    val opening_hours: String? = null,
    val amenities: String? = null,
    val created_by: Long? = null,
    val avg_rating: Double? = null,
    val review_count: Int = 0,
    val first_photo_filename: String? = null,
    val first_photo_url: String? = null,
    val photos_count: Int = 0,
    val featured_id: Long? = null,
    val featured_tier: String? = null,
    val report_count: Int = 0,
    val active_report_count: Int = 0,
    val latest_report_status: String? = null,
    val admin_report_comment: String? = null,
    val reviews: List<PoiReview> = emptyList(),
)
