/*
 * Stores sign-in tokens either in private shared preferences or in process-wide memory, and reads
 * them back with stored values taking precedence. A non-empty access token is all isSignedIn
 * checks.
 */
package net.talsano.core.network

import android.content.Context

class AuthSession(context: Context) {
    private val prefs = context.getSharedPreferences("talsano_auth_v2", Context.MODE_PRIVATE)

    fun accessToken(): String? {
        return prefs.getString("access_token", null) ?: sessionAccessToken
    }

    fun refreshToken(): String? {
        return prefs.getString("refresh_token", null) ?: sessionRefreshToken
    }

    fun isPersistent(): Boolean {
        return prefs.getBoolean("persistent_login", false)
    }

    // Persistent logins go to preferences; otherwise tokens live only in memory for this process.
    fun save(access: String?, refresh: String?, persistent: Boolean = true) {
        // Wipes both stores first; otherwise stale persisted tokens would shadow new in-memory
        // ones, since reads check preferences first.
        clear()
        if (persistent) {
            prefs.edit().apply {
                if (!access.isNullOrBlank()) {
                    putString("access_token", access)
                }
                if (!refresh.isNullOrBlank()) {
                    putString("refresh_token", refresh)
                }
                putBoolean("persistent_login", true)
            }.apply()
        } else {
            // Blank tokens are stored as null.
            sessionAccessToken = access?.takeIf { it.isNotBlank() }
            sessionRefreshToken = refresh?.takeIf { it.isNotBlank() }
        }
    }

    fun clear() {
        prefs.edit().clear().apply()
        sessionAccessToken = null
        sessionRefreshToken = null
    }

    fun isSignedIn(): Boolean = !accessToken().isNullOrBlank()

    private companion object {
        // Kept in the companion so every AuthSession instance in the process sees the same
        // non-persistent tokens.
        @Volatile var sessionAccessToken: String? = null
        @Volatile var sessionRefreshToken: String? = null
    }
}
