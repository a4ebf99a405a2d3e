package net.talsano.feature.planner

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import net.talsano.core.model.PlannedRoute
import net.talsano.core.model.PlannerWaypoint

/** The plan, held by the app for its whole life, so a trip to another tab keeps it. */
internal class PlannerState {
    val start = mutableStateOf<PlannerWaypoint?>(null)
    val destination = mutableStateOf<PlannerWaypoint?>(null)
    val via = mutableStateListOf<PlannerWaypoint>()
    val selectedProfile = mutableStateOf("cycling-regular")
    val selectedSurface = mutableStateOf("mixed")
    val selectedRouteType = mutableStateOf(ROUTE_TYPE_NORMAL)
    val roundTripKm = mutableFloatStateOf(30f)
    val alternatives = mutableStateOf<List<PlannedRoute>>(emptyList())
    val activeRouteIndex = mutableIntStateOf(0)
}
