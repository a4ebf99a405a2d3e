/*
 * Shuts down the navigation voice when its Compose effect leaves composition.
 */
package net.talsano.feature.planner

import androidx.compose.runtime.DisposableEffectResult

internal class NavigationVoiceDisposable(
    private val voice: NavigationVoice
) : DisposableEffectResult {
    override fun dispose() {
        voice.shutdown()
    }
}
