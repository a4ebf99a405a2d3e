package net.talsano.core.model

/**
 * Body of auth/resend-verification: the address the confirmation link goes to.
 */
data class ResendVerificationRequest(val email: String)
