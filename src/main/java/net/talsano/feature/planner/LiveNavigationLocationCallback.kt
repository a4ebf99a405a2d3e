/*
 * Passes fused location results on to Compose-held lambdas, delivering each fix in order and
 * reporting availability as a boolean. The lambdas are read through State at call time, so the
 * newest ones are used without registering the callback again.
 */
package net.talsano.feature.planner

import android.location.Location
import androidx.compose.runtime.State
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

class LiveNavigationLocationCallback(
  private val currentOnAvailability: State<(Boolean) -> Unit>,
  private val currentOnLocation: State<(Location) -> Unit>
) : LocationCallback() {
  override fun onLocationResult(result: LocationResult) {
    // A delivered result means fixes exist, so availability is reported as true before any
    // location is forwarded.
    currentOnAvailability.value(true)
    result.locations.forEach { location -> currentOnLocation.value(location) }
  }

  override fun onLocationAvailability(availability: LocationAvailability) {
    currentOnAvailability.value(availability.isLocationAvailable)
  }
}
