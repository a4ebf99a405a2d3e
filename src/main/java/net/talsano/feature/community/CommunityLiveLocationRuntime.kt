package net.talsano.feature.community

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import net.talsano.core.model.GeoPoint

/**
 * In-memory holder of the device's live position and the outcome of the
 * most recent live-location upload.
 */
object CommunityLiveLocationRuntime {

    /**
     * Null until the first position arrives; updateLocation(null) clears it again.
     */
    private val _location = MutableStateFlow<GeoPoint?>(null)
    val location: StateFlow<GeoPoint?> = _location.asStateFlow()

    /** Most recent live-upload outcome: null = never attempted, true/false = result. */
    private val _lastUploadSucceeded = MutableStateFlow<Boolean?>(null)
    val lastUploadSucceeded: StateFlow<Boolean?> = _lastUploadSucceeded.asStateFlow()

    internal fun updateLocation(point: GeoPoint?) {
        // StateFlow skips a value equal to the current one, so repeating a point wakes no
        // collectors.
        _location.value = point
    }

    internal fun updateUploadState(success: Boolean?) {
        _lastUploadSucceeded.value = success
    }
}
