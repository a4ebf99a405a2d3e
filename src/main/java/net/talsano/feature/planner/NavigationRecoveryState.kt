package net.talsano.feature.planner

import net.talsano.core.model.GeoPoint
import net.talsano.core.model.PlannedRoute

/**
 * Zustand einer laufenden Navigation, aus dem Route, Fortschritt und letzte Position
 * wiederhergestellt werden koennen.
 */
data class NavigationRecoveryState(
    val route: PlannedRoute,
    val progressMeters: Double = 0.0,
    val progressInitialized: Boolean = false,
    val lastLocation: GeoPoint? = null,
    val lastLocationEpochMs: Long? = null,
    val startedAtEpochMs: Long = 0L,
    val updatedAtEpochMs: Long = 0L,
    val audioEnabled: Boolean = true,
)
