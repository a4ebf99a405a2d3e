package net.talsano.core.model

/** Zum Stoppen des Live-Tracking. */
data class CommunityLiveLocationStopRequest(
    val is_sharing: Boolean = false
)
