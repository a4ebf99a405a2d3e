/*
 * On disposal of the Compose effect, sets the view's keep-screen-on flag back to the value it had
 * before the effect changed it.
 */
package net.talsano.feature.planner

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenOnDisposable(
    private val navigationView: View,
    private val previousKeepScreenOn: Boolean
) : DisposableEffectResult {
    override fun dispose() {
        navigationView.keepScreenOn = previousKeepScreenOn
    }
}
