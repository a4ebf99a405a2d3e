/*
 * Identifies a waypoint slot by kind, with an optional index that defaults to null.
 */
package net.talsano.feature.planner

internal data class SearchSlot(val kind: WaypointKind, val index: Int? = null)
