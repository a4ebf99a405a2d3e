/*
 * Pairs a temp_token with a code, with remember_me defaulting to true when omitted.
 */
package net.talsano.core.model

data class AuthTwoFactorRequest(
    val temp_token: String,
    val code: String,
    val remember_me: Boolean = true,
)
