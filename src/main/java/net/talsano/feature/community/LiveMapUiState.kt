/*
 * Holds the live map screen state, whose defaults describe the first load: loading, no bootstrap
 * data, an empty live map and no error.
 */
package net.talsano.feature.community

import net.talsano.core.model.AppBootstrap
import net.talsano.core.model.CommunityLiveMap

internal data class LiveMapUiState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val bootstrap: AppBootstrap? = null,
    val liveMap: CommunityLiveMap = CommunityLiveMap(),
    val error: String? = null,
)
