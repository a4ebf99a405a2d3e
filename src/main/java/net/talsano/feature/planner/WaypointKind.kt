/*
 * Enumerates the three waypoint roles: start, destination and via.
 */
package net.talsano.feature.planner

enum class WaypointKind {
    START,
    DESTINATION,
    VIA
}
