/*
 * Defaults make an empty status read as disabled, zero backup codes, non-admin.
 */
package net.talsano.core.model

data class TwoFactorStatus(
    val twofa_enabled: Boolean = false,
    val backup_codes_remaining: Int = 0,
    val is_admin: Boolean = false
)
