/*
 * Hands a route and its corridor POIs to OfflineTourPreparationRepository. It passes the
 * application context rather than the caller's context, which may be an activity.
 */
package net.talsano.feature.planner

import android.content.Context

import net.talsano.core.model.PlannedRoute
import net.talsano.core.model.Poi

internal fun prepareOfflineTour(
    context: Context,
    route: PlannedRoute,
    corridorPois: List<Poi>
): OfflineTourPreparationRepository.Result = OfflineTourPreparationRepository.prepare(
    context.applicationContext,
    route,
    corridorPois
)
