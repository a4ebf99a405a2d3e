// Stand-in for Google Play services' fused location provider (com.google.android.gms.location), which
// needs its host app on a device: requests are handed to android.location.LocationManager, so a run
// feeds positions through it (Robolectric's ShadowLocationManager). Only the members the app calls.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context.applicationContext)
}

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
    const val PRIORITY_BALANCED_POWER_ACCURACY = 102
}

class LocationRequest private constructor(
    val priority: Int,
    val intervalMillis: Long,
    val minUpdateIntervalMillis: Long,
    val minUpdateDistanceMeters: Float,
) {
    class Builder(private val priority: Int, private val intervalMillis: Long) {
        private var minInterval = intervalMillis
        private var minDistance = 0f
        fun setMinUpdateIntervalMillis(value: Long) = apply { minInterval = value }
        fun setMinUpdateDistanceMeters(value: Float) = apply { minDistance = value }
        // Batching is not simulated: every fix is delivered at once.
        fun setMaxUpdateDelayMillis(@Suppress("UNUSED_PARAMETER") value: Long) = this
        fun build() = LocationRequest(priority, intervalMillis, minInterval, minDistance)
    }
}

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()
}

class LocationAvailability(val isLocationAvailable: Boolean)

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) = Unit
    open fun onLocationAvailability(availability: LocationAvailability) = Unit
}

class FusedLocationProviderClient internal constructor(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** Listens on GPS and network, as the fused provider merges both; a callback registered again replaces its request. */
    @SuppressLint("MissingPermission")
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?) {
        removeLocationUpdates(callback)
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { it in manager.allProviders }
        val handler = Handler(looper ?: Looper.getMainLooper())
        val availability = { handler.post { callback.onLocationAvailability(LocationAvailability(providers.any { manager.isProviderEnabled(it) })) } }
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) = callback.onLocationResult(LocationResult(listOf(location)))
            override fun onProviderEnabled(provider: String) { availability() }
            override fun onProviderDisabled(provider: String) { availability() }
        }
        synchronized(listeners) { listeners[callback] = listener }
        providers.forEach { provider ->
            manager.requestLocationUpdates(
                provider, request.minUpdateIntervalMillis, request.minUpdateDistanceMeters, listener, handler.looper,
            )
        }
        availability()
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        synchronized(listeners) { listeners.remove(callback) }?.let { manager.removeUpdates(it) }
    }

    private companion object {
        // Shared by all clients, as Play services keys requests by callback, not by client.
        val listeners = HashMap<LocationCallback, LocationListener>()
    }
}
