/*
 * Names a point with an optional POI id and a placement that defaults to DESTINATION.
 */
package net.talsano.core.model

data class PlannerTarget(
    val name: String,
    val point: GeoPoint,
    val poiId: Long? = null,
    val placement: PlannerTargetPlacement = PlannerTargetPlacement.DESTINATION,
)
