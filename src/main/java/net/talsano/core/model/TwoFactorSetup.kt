/*
 * Groups a secret with its otpauth URI and a manual key string.
 */
package net.talsano.core.model

data class TwoFactorSetup(
    val secret: String,
    val otpauth_uri: String,
    val manual_key: String
)
