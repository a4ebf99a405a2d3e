/*
 * Pairs a code with the current password; neither field has a default.
 */
package net.talsano.core.model

data class TwoFactorDisableRequest(val code: String, val current_password: String)
