/*
 * Packages clearMapCache with its context and two state holders as a no-argument function, so each
 * invoke forwards them unchanged.
 */
package net.talsano.feature.profile

import android.content.Context
import androidx.compose.runtime.MutableState

internal class ClearMapCacheAction(
    private val context: Context,
    private val mapCacheBusy: MutableState<Boolean>,
    private val mapCacheNotice: MutableState<Pair<Boolean, String>?>,
) : () -> Unit {
    override fun invoke() = clearMapCache(context, mapCacheBusy, mapCacheNotice)
}
