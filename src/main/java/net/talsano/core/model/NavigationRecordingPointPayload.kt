/*
 * Holds one sampled position in a recording, with optional elevation, speed, accuracy and
 * timestamp.
 */
package net.talsano.core.model

/**
 * Only lat and lng are required.
 */
data class NavigationRecordingPointPayload(
    val lat: Double,
    val lng: Double,
    val elevation: Double? = null,
    val speed_mps: Double? = null,
    val accuracy_m: Double? = null,
    val recorded_at: String? = null,
    val segment_start: Boolean = false,
)
