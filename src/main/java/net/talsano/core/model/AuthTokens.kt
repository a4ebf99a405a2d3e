/*
 * Holds an authentication result in which every field is nullable; besides user, token and
 * refresh_token it carries two-factor, email-verification and mail-sending status fields.
 */
package net.talsano.core.model

data class AuthTokens(
    val user: UserProfile?,
    val token: String?,
    val refresh_token: String?,
    val requires_2fa: Boolean? = false,
    val temp_token: String? = null,
    val requires_email_verification: Boolean? = false,
    val mail_sent: Boolean? = null,
    val mail_error: String? = null,
    val email: String? = null,
    val remember_me: Boolean? = null,
)
