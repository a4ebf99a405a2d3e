/*
 * Two-factor action result in which every property has a default, so twofa_enabled may be null.
 */
package net.talsano.core.model

data class TwoFactorActionResult(
    val twofa_enabled: Boolean? = null,
    val backup_codes: List<String> = emptyList(),
    val backup_codes_remaining: Int = 0,
)
