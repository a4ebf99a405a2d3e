package net.talsano.feature.planner

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import net.talsano.core.model.PlannedRoute

/** What the ride screen shows: guidance along a route, or a recording without a route. */
internal enum class NavigationExperience { GUIDANCE, RECORDING }

/**
 * Starts guidance for [activeNavigationRoute]. Without location permission it only asks for it and
 * marks the start as pending; the host calls this again once the permission arrives. The session
 * is saved first, so a failed write starts nothing. The ride's recording is left pending for the
 * host, which starts the recording service.
 */
internal fun startRouteNavigation(
    context: Context,
    activeNavigationRoute: MutableState<PlannedRoute?>,
    notice: MutableState<PlannerMessage?>,
    navigationExperience: MutableState<NavigationExperience>,
    saveName: MutableState<String>,
    bottomPanelExpanded: MutableState<Boolean>,
    showSaveDialog: MutableState<Boolean>,
    navigationElevationSelection: MutableState<ElevationSelection?>,
    navigationWasAborted: MutableState<Boolean>,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    locationPermissionGranted: MutableState<Boolean>,
    navigationStarted: MutableState<Boolean>,
    pendingRecordingStart: MutableState<Boolean>,
    pendingNavigationStart: MutableState<Boolean>,
) {
    val route = activeNavigationRoute.value
    if (route == null || route.geometry.size < 2) {
        notice.value = PlannerMessage("Die Tour enthält keinen navigierbaren Streckenverlauf.", PlannerMessageTone.WARNING)
        return
    }
    if (!locationPermissionGranted.value) {
        pendingNavigationStart.value = true
        permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        return
    }
    pendingNavigationStart.value = false
    runCatching { NavigationGuidanceSession.save(context, route) }.onFailure {
        notice.value = PlannerMessage("Die Tour konnte nicht für die Navigation geöffnet werden.", PlannerMessageTone.ERROR)
        return
    }
    navigationExperience.value = NavigationExperience.GUIDANCE
    saveName.value = route.label
    bottomPanelExpanded.value = false
    showSaveDialog.value = false
    navigationElevationSelection.value = null
    navigationWasAborted.value = false
    navigationStarted.value = true
    pendingRecordingStart.value = true
}
