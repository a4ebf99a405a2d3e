/*
 * Wraps startRouteNavigation in a function object, so it can be passed wherever a () -> Unit is
 * expected. The context, the permission launcher and the planner's MutableState holders are
 * captured once, at construction. On every invocation they are forwarded unchanged, so
 * startRouteNavigation reads and writes the live states rather than copies of their values. Each
 * invocation makes one call to startRouteNavigation.
 */
package net.talsano.feature.planner

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import net.talsano.core.model.PlannedRoute

internal class NavigationStartAction(
  private val context: Context,
  private val activeNavigationRoute: MutableState<PlannedRoute?>,
  private val notice: MutableState<PlannerMessage?>,
  private val navigationExperience: MutableState<NavigationExperience>,
  private val saveName: MutableState<String>,
  private val bottomPanelExpanded: MutableState<Boolean>,
  private val showSaveDialog: MutableState<Boolean>,
  private val navigationElevationSelection: MutableState<ElevationSelection?>,
  private val navigationWasAborted: MutableState<Boolean>,
  private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
  private val locationPermissionGranted: MutableState<Boolean>,
  private val navigationStarted: MutableState<Boolean>,
  private val pendingRecordingStart: MutableState<Boolean>,
  private val pendingNavigationStart: MutableState<Boolean>
) : () -> Unit {
  override fun invoke() {
    // Named arguments keep the many MutableState<Boolean> parameters, which share a type, from
    // being swapped silently. A new parameter on startRouteNavigation needs a matching field and
    // argument here.
    startRouteNavigation(
      context = context,
      activeNavigationRoute = activeNavigationRoute,
      notice = notice,
      navigationExperience = navigationExperience,
      saveName = saveName,
      bottomPanelExpanded = bottomPanelExpanded,
      showSaveDialog = showSaveDialog,
      navigationElevationSelection = navigationElevationSelection,
      navigationWasAborted = navigationWasAborted,
      permissionLauncher = permissionLauncher,
      locationPermissionGranted = locationPermissionGranted,
      navigationStarted = navigationStarted,
      pendingRecordingStart = pendingRecordingStart,
      pendingNavigationStart = pendingNavigationStart
    )
  }
}
