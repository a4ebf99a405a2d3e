/*
 * Compose disposal result whose dispose does nothing and releases no listener.
 */
package net.talsano.feature.planner

import androidx.compose.runtime.DisposableEffectResult

internal object DeviceBearingNoRotationSensorDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
