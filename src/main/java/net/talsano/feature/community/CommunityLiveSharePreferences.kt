/*
 * Persists the live location sharing state in private SharedPreferences: an active flag, a
 * visibility, a location name, an API base URL and a heartbeat timestamp. save writes all of these
 * in one edit and stamps the heartbeat when activating, markHeartbeat refreshes that stamp, and
 * clearActive drops both the flag and the heartbeat. isLikelyActive combines the flag with the
 * heartbeat's age, so a flag left on without recent heartbeats reads as inactive.
 */
package net.talsano.feature.community

import android.content.Context
import android.content.SharedPreferences

class CommunityLiveSharePreferences(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isActive(): Boolean = prefs.getBoolean(KEY_ACTIVE, false)

    // Sharing counts as active only while the last heartbeat is younger than 90 seconds.
    fun isLikelyActive(nowMs: Long = System.currentTimeMillis()): Boolean =
        isActive() && nowMs - prefs.getLong(KEY_HEARTBEAT_MS, 0L) < 90000L

    fun visibility(): String = prefs.getString(KEY_VISIBILITY, "friends")
        ?: "friends"

    fun locationName(): String = prefs.getString(KEY_LOCATION_NAME, "").orEmpty()

    fun apiBaseUrl(): String = prefs.getString(KEY_API_BASE_URL, "").orEmpty()

    fun save(
        active: Boolean,
        visibility: String,
        locationName: String,
        apiBaseUrl: String? = null,
    ) {
        prefs.edit().apply {
            putBoolean(KEY_ACTIVE, active)
            // Anything other than exactly "public" is stored as "friends", so "Public" or "all"
            // both become "friends".
            putString(KEY_VISIBILITY, visibility.takeIf { it == "public" }
                ?: "friends")
            putString(KEY_LOCATION_NAME, locationName.trim())
            // A null or blank URL leaves the previously stored URL untouched instead of
            // overwriting it.
            apiBaseUrl?.takeIf(String::isNotBlank)?.let { putString(KEY_API_BASE_URL, it.trim()) }
            // Saving with active false keeps the old heartbeat; only clearActive removes it.
            if (active) putLong(KEY_HEARTBEAT_MS, System.currentTimeMillis())
        }.apply()
    }

    fun markHeartbeat() {
        prefs.edit().putLong(KEY_HEARTBEAT_MS, System.currentTimeMillis()).apply()
    }

    fun clearActive() {
        // With the heartbeat removed, isLikelyActive measures against 0 and stays false.
        prefs.edit().putBoolean(KEY_ACTIVE, false).remove(KEY_HEARTBEAT_MS).apply()
    }

    private companion object {
        const val PREFS = "talsano_community_live_share"
        const val KEY_ACTIVE = "active"
        const val KEY_VISIBILITY = "visibility"
        const val KEY_LOCATION_NAME = "location_name"
        const val KEY_API_BASE_URL = "api_base_url"
        const val KEY_HEARTBEAT_MS = "heartbeat_ms"
    }
}
