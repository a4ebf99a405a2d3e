/*
 * Wraps a single refresh token string in an immutable data class value.
 */
package net.talsano.core.model

data class RefreshRequest(val refresh_token: String)
