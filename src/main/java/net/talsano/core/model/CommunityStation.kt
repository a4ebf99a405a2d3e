/*
 * Identifies a station by id and name; type, city and address are optional.
 */
package net.talsano.core.model

data class CommunityStation(
    val id: Long,
    val name: String,
    val type: String? = null,
    val city: String? = null,
    val address: String? = null,
)
