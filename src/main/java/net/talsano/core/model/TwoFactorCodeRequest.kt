package net.talsano.core.model

/**
 * Body of users/me/2fa-enable: the authenticator code that confirms the setup.
 */
data class TwoFactorCodeRequest(val code: String)
