/*
 * Lists the four top-level community tabs with their German display labels.
 */
package net.talsano.feature.community

internal enum class CommunityTab(val label: String) {
    FEED("Feed"),
    LIVE_MAP("Live-Karte"),
    MEMBERS("Mitglieder"),
    FRIENDS("Freunde"),
}
