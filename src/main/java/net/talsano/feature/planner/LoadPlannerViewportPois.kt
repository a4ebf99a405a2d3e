package net.talsano.feature.planner

import net.talsano.core.network.TalsaNoApi

/** POIs inside bounds ("south,west,north,east"); a refused request throws so callers can fall back. */
internal suspend fun loadPlannerViewportPois(api: TalsaNoApi, bounds: String): PlannerViewportPoiLoad {
    val response = api.pois(bounds = bounds)
    if (!response.success) error(response.message ?: "POIs konnten nicht geladen werden.")
    val items = response.data.orEmpty()
    return PlannerViewportPoiLoad(items, response.pagination?.total ?: items.size)
}
