package net.talsano.feature.planner

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize
import kotlin.math.abs

/** Selects the sample whose progress lies nearest to x across the padded chart width. */
internal fun selectAtX(
    horizontalPaddingPx: Float,
    samples: List<ElevationChartSample>,
    onSelected: (ElevationSelection?) -> Unit,
    chartSize: MutableState<IntSize>,
    x: Float,
) {
    val width = chartSize.value.width - 2 * horizontalPaddingPx
    if (samples.isEmpty() || width <= 0f) return onSelected(null)
    val progress = ((x - horizontalPaddingPx) / width).coerceIn(0f, 1f)
    val sample = samples.minBy { abs(it.progress - progress) }
    onSelected(ElevationSelection(sample.routeIndex, sample.elevation))
}
