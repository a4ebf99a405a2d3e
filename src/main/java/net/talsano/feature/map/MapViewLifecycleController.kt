/*
 * Passes lifecycle transitions on to a MapLibre MapView, and uses flags so that no call is
 * repeated or skipped: resume starts first, stop pauses first and destroy stops first.
 */
package net.talsano.feature.map

import androidx.lifecycle.Lifecycle
import org.maplibre.android.maps.MapView

internal class MapViewLifecycleController(private val mapView: MapView) {
    private var started = false
    private var resumed = false
    private var destroyed = false

    /**
     * Only DESTROYED tears down. A drop to STARTED pauses the map and a drop to CREATED stops it.
     */
    fun syncTo(state: Lifecycle.State) {
        when {
            state == Lifecycle.State.DESTROYED -> destroy()
            state.isAtLeast(Lifecycle.State.RESUMED) -> resume()
            // At STARTED, start() handles a rise from CREATED and pause() handles a drop from
            // RESUMED, and each does nothing when it is not needed.
            state.isAtLeast(Lifecycle.State.STARTED) -> { start(); pause() }
            else -> stop()
        }
    }

    fun start() {
        if (destroyed || started) return
        mapView.onStart()
        started = true
    }

    fun resume() {
        if (destroyed || resumed) return
        start()
        mapView.onResume()
        resumed = true
    }

    fun pause() {
        if (destroyed || !resumed) return
        mapView.onPause()
        resumed = false
    }

    fun stop() {
        if (destroyed || !started) return
        pause()
        mapView.onStop()
        started = false
    }

    fun destroy() {
        if (destroyed) return
        stop()
        mapView.onDestroy()
        // Set only after teardown, so the stop() above still ran, and from here on every method
        // returns early.
        destroyed = true
    }
}
