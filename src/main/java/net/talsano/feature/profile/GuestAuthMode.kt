package net.talsano.feature.profile

/**
 * Which guest form the profile shows: sign-in, registration, the 2FA step after a sign-in, or the
 * hint to confirm the e-mail address.
 */
internal enum class GuestAuthMode { LOGIN, REGISTER, TWO_FACTOR, VERIFY_EMAIL }
