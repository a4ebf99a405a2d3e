/*
 * Names one variant by id and label, with profile, preference and surface strings.
 */
package net.talsano.feature.planner

internal data class RouteVariant(
    val id: String,
    val label: String,
    val profile: String,
    val preference: String,
    val surface: String
)
