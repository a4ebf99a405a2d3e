/*
 * Pairs an integer API version with a minimum app version kept as a string.
 */
package net.talsano.core.model

data class ApiVersion(
    val version: Int,
    val minimum_app_version: String
)
