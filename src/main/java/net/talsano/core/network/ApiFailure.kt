/*
 * Describes a failed API call: its message, per-field errors and e-mail verification hints.
 */
package net.talsano.core.network

data class ApiFailure(
    val message: String,
    val fieldErrors: Map<String, String> = emptyMap(),
    val requiresEmailVerification: Boolean = false,
    val canResendVerification: Boolean = false,
    val email: String? = null
)
