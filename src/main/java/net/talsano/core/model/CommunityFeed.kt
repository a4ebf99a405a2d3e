/*
 * Gathers member lists, activity and live locations into one value; each list defaults to empty,
 * own_live_location to null, and filters to a default CommunityFilters.
 */
package net.talsano.core.model

data class CommunityFeed(
    val members: List<CommunityMember> = emptyList(),
    val friends: List<CommunityMember> = emptyList(),
    val incoming: List<CommunityMember> = emptyList(),
    val outgoing: List<CommunityMember> = emptyList(),
    val activity: List<CommunityActivity> = emptyList(),
    val live_locations: List<CommunityLiveLocation> = emptyList(),
    val own_live_location: CommunityLiveLocation? = null,
    val filters: CommunityFilters = CommunityFilters(),
)
