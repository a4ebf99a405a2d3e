/*
 * Adapts fused location callbacks into a single lambda. Each result's last location is turned into
 * a GeoPoint and passed on together with its accuracy.
 */
package net.talsano.feature.map

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import net.talsano.core.model.GeoPoint

/**
 * Forwards fused location updates to app callbacks.
 */
internal class LocationUpdatesCallback(
    private val onLocation: (GeoPoint, Float?) -> Unit
) : LocationCallback() {
    override fun onLocationResult(result: LocationResult) {
        // A result with no last location is dropped silently. Accuracy is passed as null, not 0,
        // when the fix reports none.
        result.lastLocation?.let { location ->
            onLocation(
                GeoPoint(location.latitude, location.longitude),
                location.accuracy.takeIf { location.hasAccuracy() }
            )
        }
    }
}
