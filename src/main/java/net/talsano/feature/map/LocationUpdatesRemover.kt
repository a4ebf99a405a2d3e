/*
 * Effect result that unregisters the given callback from the fused location client when disposed,
 * so location updates stop.
 */
package net.talsano.feature.map

import com.google.android.gms.location.FusedLocationProviderClient

internal class LocationUpdatesRemover(
    private val client: FusedLocationProviderClient,
    private val callback: LocationUpdatesCallback
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        client.removeLocationUpdates(callback)
    }
}
