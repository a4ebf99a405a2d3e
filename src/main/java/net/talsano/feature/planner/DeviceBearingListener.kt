/*
 * Turns rotation sensor events into a smoothed compass bearing published through a Compose state.
 * Each event builds a rotation matrix, remaps it for the current display rotation, reads the
 * azimuth from getOrientation, converts it to degrees and blends it with the previous bearing.
 * Accuracy arrives separately, is kept in a shared int ref and is attached to every reading.
 */
package net.talsano.feature.planner

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Surface
import android.view.WindowManager
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import net.talsano.core.ui.normalizeDegrees

/**
 * The suppression covers the defaultDisplay lookup used to read the screen rotation.
 */
@Suppress("DEPRECATION")
internal class DeviceBearingListener(
    private val context: Context,
    private val accuracyState: Ref.IntRef,
    private val readingState: MutableState<DeviceHeadingReading?>,
    private val rotationMatrix: FloatArray,
    private val remappedMatrix: FloatArray,
    private val orientation: FloatArray,
) : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
        // event.values is read as a rotation vector, and the three caller-supplied arrays are
        // overwritten on every event.
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
        // The rotation is looked up on each event, so the remap follows screen turns without
        // registering the listener again.
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val rotation = windowManager.defaultDisplay.rotation
        // Remap the device axes so the bearing follows the current screen rotation.
        val remap = when (rotation) {
            Surface.ROTATION_90 -> SensorManager.AXIS_Y to SensorManager.AXIS_MINUS_X
            Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X to SensorManager.AXIS_MINUS_Y
            Surface.ROTATION_270 -> SensorManager.AXIS_MINUS_Y to SensorManager.AXIS_X
            else -> SensorManager.AXIS_X to SensorManager.AXIS_Y
        }
        SensorManager.remapCoordinateSystem(rotationMatrix, remap.first, remap.second, remappedMatrix)
        SensorManager.getOrientation(remappedMatrix, orientation)
        // orientation[0] is the azimuth in radians, so π/2 becomes 90 degrees before
        // normalizeDegrees is applied.
        val rawBearing = normalizeDegrees(Math.toDegrees(orientation[0].toDouble()).toFloat())
        val previousBearing = readingState.value?.bearing
        // The first event has no previous reading and publishes the raw bearing; later events pass
        // previous, raw and 0.16 to interpolateBearing.
        val bearing = previousBearing?.let { interpolateBearing(it, rawBearing, 0.16f) } ?: rawBearing
        readingState.value = DeviceHeadingReading(bearing, accuracyState.element)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        accuracyState.element = accuracy
        // Keeps the current bearing and updates only accuracy; a null reading stays null until the
        // first sensor event.
        readingState.value = readingState.value?.copy(accuracy = accuracy)
    }
}
