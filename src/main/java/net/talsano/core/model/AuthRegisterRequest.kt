/*
 * Carries registration fields; role defaults to "user" and remember_me to true unless given.
 */
package net.talsano.core.model

data class AuthRegisterRequest(
    val name: String,
    val email: String,
    val password: String,
    val role: String = "user",
    val remember_me: Boolean = true,
)
