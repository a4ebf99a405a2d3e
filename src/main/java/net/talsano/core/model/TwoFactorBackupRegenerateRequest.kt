/*
 * Bundles a confirmation code and the current password as two required strings.
 */
package net.talsano.core.model

data class TwoFactorBackupRegenerateRequest(val code: String, val current_password: String)
