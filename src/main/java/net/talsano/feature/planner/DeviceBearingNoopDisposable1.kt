package net.talsano.feature.planner

import androidx.compose.runtime.DisposableEffectResult

/**
 * Effect result with nothing to release; dispose does nothing.
 */
private object DeviceBearingNoopDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
