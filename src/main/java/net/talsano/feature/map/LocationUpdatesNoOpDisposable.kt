/*
 * Disposable effect result whose dispose does nothing, for effects with nothing to release.
 */
package net.talsano.feature.map

class LocationUpdatesNoOpDisposable : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() = Unit
}
