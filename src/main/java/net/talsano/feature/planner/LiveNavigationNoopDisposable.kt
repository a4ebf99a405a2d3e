/*
 * Provides a DisposableEffect result that does nothing on disposal, for effects with no cleanup.
 */
package net.talsano.feature.planner

import androidx.compose.runtime.DisposableEffectResult

class LiveNavigationNoopDisposable : DisposableEffectResult {
  override fun dispose() = Unit
}
