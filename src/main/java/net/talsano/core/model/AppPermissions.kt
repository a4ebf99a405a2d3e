/*
 * Holds three required boolean flags; none has a default, so every caller must supply all three.
 */
package net.talsano.core.model

data class AppPermissions(
    val registration: Boolean,
    val anonymous_poi: Boolean,
    val public_tours_default: Boolean,
)
