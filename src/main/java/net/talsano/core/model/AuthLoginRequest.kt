/*
 * Carries an email and password, with remember_me defaulting to true when omitted.
 */
package net.talsano.core.model

data class AuthLoginRequest(
    val email: String,
    val password: String,
    val remember_me: Boolean = true,
)
