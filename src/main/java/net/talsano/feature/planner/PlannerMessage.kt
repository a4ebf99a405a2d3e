/*
 * Pairs a message text with its tone; data class, so equal fields mean equal messages.
 */
package net.talsano.feature.planner

internal data class PlannerMessage(
    val text: String,
    val tone: PlannerMessageTone,
)
