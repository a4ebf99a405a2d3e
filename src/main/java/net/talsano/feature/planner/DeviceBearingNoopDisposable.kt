/*
 * Another Compose disposal result whose dispose is empty and releases nothing.
 */
package net.talsano.feature.planner

import androidx.compose.runtime.DisposableEffectResult

internal object DeviceBearingNoopDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
