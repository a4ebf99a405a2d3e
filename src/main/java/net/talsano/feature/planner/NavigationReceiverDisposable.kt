/*
 * Unregisters the guidance receiver from the context when the Compose effect is disposed, and
 * discards any exception the unregister call throws.
 */
package net.talsano.feature.planner

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class NavigationReceiverDisposable(
    private val scope: DisposableEffectScope,
    private val context: Context,
    private val receiver: NavigationGuidanceReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { context.unregisterReceiver(receiver) }
    }
}
