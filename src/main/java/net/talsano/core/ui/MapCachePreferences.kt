/*
 * Persists the ambient map cache limit in megabytes and accepts only the values in
 * SUPPORTED_LIMITS_MB.
 */
package net.talsano.core.ui

import android.content.Context

class MapCachePreferences(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun limitMb(): Int {
        val value = preferences.getInt(KEY_LIMIT_MB, DEFAULT_LIMIT_MB)
        // The value is checked on read as well as on write, so a missing key or an unlisted value
        // such as 1000 yields DEFAULT_LIMIT_MB of 256.
        return value.takeIf { it in SUPPORTED_LIMITS_MB } ?: DEFAULT_LIMIT_MB
    }

    fun saveLimitMb(value: Int) {
        val safeValue = value.takeIf { it in SUPPORTED_LIMITS_MB } ?: DEFAULT_LIMIT_MB
        preferences.edit().putInt(KEY_LIMIT_MB, safeValue).apply()
    }

    companion object {
        const val DEFAULT_LIMIT_MB = 256
        val SUPPORTED_LIMITS_MB = listOf(128, 256, 512)

        private const val PREFS_NAME = "talsano_map_cache"
        private const val KEY_LIMIT_MB = "ambient_limit_mb"
    }
}
