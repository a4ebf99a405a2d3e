/*
 * Four constants; declaration order gives ordinals DANGER 0 through PRIMARY 3.
 */
package net.talsano.feature.planner

enum class PlannerActionStyle {
    DANGER,
    OUTLINED,
    TONAL,
    PRIMARY
}
