/*
 * Stores a signed heading offset in its own preferences store, normalised on save and clamped to
 * -180..180 on read.
 */
package net.talsano.core.ui

import android.content.Context

import kotlin.ranges.coerceIn

class HeadingCalibrationPreferences(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("talsano_heading_calibration", Context.MODE_PRIVATE)

    fun offsetDegrees(): Float = prefs.getFloat(KEY_OFFSET, 0f).coerceIn(-180f, 180f)

    fun saveOffsetDegrees(value: Float) {
        // normalizeSignedDegrees maps, for example, 200 to -160 and 540 to 180.
        prefs.edit().putFloat(KEY_OFFSET, normalizeSignedDegrees(value)).apply()
    }

    fun reset() {
        // Removing the key makes offsetDegrees fall back to 0.
        prefs.edit().remove(KEY_OFFSET).apply()
    }

    private companion object {
        const val KEY_OFFSET = "heading_offset_degrees"
    }
}
