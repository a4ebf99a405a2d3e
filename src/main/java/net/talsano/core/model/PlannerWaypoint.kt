/*
 * An identified, named point whose source defaults to "custom", with an optional POI id.
 */
package net.talsano.core.model

data class PlannerWaypoint(
    val id: String,
    val name: String,
    val point: GeoPoint,
    val source: String = "custom",
    val poiId: Long? = null,
)
