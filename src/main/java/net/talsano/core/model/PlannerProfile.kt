/*
 * Pairs an id with a display label and an optional icon string.
 */
package net.talsano.core.model

data class PlannerProfile(
    val id: String,
    val label: String,
    val icon: String? = null,
)
