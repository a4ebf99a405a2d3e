package net.talsano.feature.community

import androidx.compose.runtime.MutableIntState

/**
 * Binds this counter into a no-argument lambda that calls refresh.
 */
private fun refreshAction(refreshRevision: MutableIntState) = { refresh(refreshRevision) }
