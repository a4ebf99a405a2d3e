package net.talsano.feature.community

import androidx.compose.runtime.MutableIntState

/**
 * The returned lambda calls refresh each time it is invoked, not on creation.
 */
private fun refreshAction(refreshRevision: MutableIntState): () -> Unit = {
    refresh(refreshRevision)
}
