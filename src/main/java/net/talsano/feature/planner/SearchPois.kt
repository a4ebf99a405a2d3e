/*
 * Fetches up to 10 points of interest. A thrown request, an unsuccessful response or missing data
 * gives an empty list.
 */
package net.talsano.feature.planner

import net.talsano.core.model.Poi
import net.talsano.core.network.TalsaNoApi

internal suspend fun searchPois(api: TalsaNoApi, query: String?): List<Poi> {
    return runCatching {
        api.pois(
            query = query,
            limit = 10,
        )
    }.getOrNull()
        ?.takeIf { it.success }
        ?.data
        .orEmpty()
}
