/*
 * Unregisters the bearing listener from its sensor manager when the owning Compose
 * DisposableEffect is disposed, ending bearing updates.
 */
package net.talsano.feature.planner

import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult

internal class DeviceBearingListenerDisposable(
    private val sensorManager: SensorManager,
    private val listener: DeviceBearingListener,
) : DisposableEffectResult {
    override fun dispose() {
        sensorManager.unregisterListener(listener)
    }
}
