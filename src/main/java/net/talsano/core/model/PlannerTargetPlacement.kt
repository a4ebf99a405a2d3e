/*
 * Three positions a target can take; PlannerTarget uses DESTINATION unless told otherwise.
 */
package net.talsano.core.model

enum class PlannerTargetPlacement {
    START,
    VIA,
    DESTINATION,
}
