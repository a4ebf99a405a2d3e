package net.talsano.feature.community

import androidx.compose.runtime.MutableIntState

/**
 * Binds this counter into a no-argument lambda that bumps the revision, which makes the screen
 * reload. The returned lambda bumps it each time it is invoked, not on creation.
 */
internal fun refreshAction(refreshRevision: MutableIntState): () -> Unit = { refreshRevision.intValue++ }
