/*
 * One selectable planner option with an id and label; icon and description default to null.
 */
package net.talsano.core.model

data class PlannerChoice(
    val id: String,
    val label: String,
    val icon: String? = null,
    val description: String? = null
)
