/*
 * Defines the four tones a PlannerMessage can carry, from INFO to ERROR.
 */
package net.talsano.feature.planner

internal enum class PlannerMessageTone {
    INFO,
    SUCCESS,
    WARNING,
    ERROR,
}
