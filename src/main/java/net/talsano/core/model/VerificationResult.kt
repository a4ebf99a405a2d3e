/*
 * Holds the optional e-mail verification flags, send outcome and address from a response.
 */
package net.talsano.core.model

data class VerificationResult(
    val requires_email_verification: Boolean? = null,
    val mail_sent: Boolean? = null,
    val mail_error: String? = null,
    val email: String? = null,
    val already_verified: Boolean? = null
)
