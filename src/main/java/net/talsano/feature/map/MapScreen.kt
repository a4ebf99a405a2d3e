package net.talsano.feature.map

import androidx.compose.runtime.Composable
import net.talsano.core.model.Poi
import net.talsano.core.network.TalsaNoApi
import net.talsano.core.ui.AppLocationStartMode

@Composable
internal fun MapScreen(api: TalsaNoApi, locationStartMode: AppLocationStartMode, onPlanToPoi: (Poi) -> Unit) {
}
