/*
 * Planner settings with profiles, choices, feature flags and limits; every field has a default,
 * including the route endpoint path.
 */
package net.talsano.core.model

data class PlannerConfig(
    val profiles: List<PlannerProfile> = emptyList(),
    val route_types: List<PlannerChoice> = emptyList(),
    val surface_preferences: List<PlannerChoice> = emptyList(),
    val supports: Map<String, Boolean> = emptyMap(),
    val limits: PlannerLimits = PlannerLimits(),
    val route_endpoint: String = "/api/v2/planner/route"
)
