/*
 * Pairs an app name with boolean feature flags looked up by string key.
 */
package net.talsano.core.model

data class AppInfo(
    val name: String,
    val features: Map<String, Boolean>
)
