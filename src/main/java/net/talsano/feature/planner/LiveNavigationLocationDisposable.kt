/*
 * Removes the location callback from the fused provider when the owning DisposableEffect is
 * disposed.
 */
package net.talsano.feature.planner

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.google.android.gms.location.FusedLocationProviderClient

class LiveNavigationLocationDisposable(
  private val scope: DisposableEffectScope,
  private val fusedLocation: FusedLocationProviderClient,
  private val callback: LiveNavigationLocationCallback
) : DisposableEffectResult {
  override fun dispose() {
    // Any exception from removal is caught, so dispose itself does not throw.
    runCatching { fusedLocation.removeLocationUpdates(callback) }
  }
}
