/*
 * Five filter settings: two text fields and three boolean flags, all false by default.
 */
package net.talsano.core.model

data class CommunityFilters(
    val q: String = "",
    val role: String = "",
    val has_routes: Boolean = false,
    val has_places: Boolean = false,
    val only_friends: Boolean = false,
)
