/*
 * Draws a route's elevation profile as a line chart and lets the user select a point on it.
 * elevationChartSamples thins the elevations into samples, each with a smoothed height and a 0..1
 * position along the route. RouteElevationChart scales those samples into the canvas, marks the
 * selected one, and prints its height, kilometre and coordinates. The selection lives in a
 * MutableState owned by the caller, which elevationChartTapSelector writes from taps and drags, so
 * the caller can read the same value.
 */
package net.talsano.feature.planner

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import net.talsano.core.model.PlannedRoute
import net.talsano.core.ui.AppI18n
import net.talsano.core.ui.tr

/**
 * At most maxSamples points of the route, each with its share of the route length. When points are
 * skipped, displayElevation is the mean of the points a sample stands for; taps report the raw value.
 */
internal fun elevationChartSamples(route: PlannedRoute, maxSamples: Int = 160): List<ElevationChartSample> {
    // filterNotNull shrinks the list when any elevation is null, so the size check then fails and
    // the chart shows no data. At least two points are needed.
    val elevations = route.elevations.filterNotNull().takeIf { it.size == route.geometry.size && it.size >= 2 } ?: return emptyList()
    val cumulative = routeCumulativeDistances(route.geometry)
    // A route whose points all coincide has length 0. It returns empty here instead of dividing by
    // zero below.
    val total = cumulative.last().takeIf { it > 0.0 } ?: return emptyList()
    // This is a ceiling division. With 400 points and 160 samples the step is 3; with 160 or fewer
    // points it is 1.
    val step = (elevations.size + maxSamples - 1) / maxSamples
    // The last point is appended when stepping misses it, so the line reaches the route's end. For
    // example, 401 points with step 3 give 0, 3, …, 399 and then 400.
    val indices = (elevations.indices step step).toList().let { if (it.last() == elevations.lastIndex) it else it + elevations.lastIndex }
    return indices.map { index ->
        val window = elevations.subList((index - step / 2).coerceAtLeast(0), (index + step / 2 + 1).coerceAtMost(elevations.size))
        ElevationChartSample(index, elevations[index], window.average(), (cumulative[index] / total).toFloat())
    }
}

@Composable
internal fun RouteElevationChart(route: PlannedRoute, selection: MutableState<ElevationSelection?>) {
    val samples = remember(route) { elevationChartSamples(route) }
    // The measured size is kept so the tap selector can map a touch x back to a sample.
    val chartSize = remember { mutableStateOf(IntSize.Zero) }
    val paddingPx = with(LocalDensity.current) { 8.dp.toPx() }
    val lineColor = MaterialTheme.colorScheme.primary
    val markerColor = MaterialTheme.colorScheme.tertiary
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(tr("Höhenprofil"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        // With no samples, only the title and the no-data text are shown; return@Column skips the
        // chart.
        if (samples.isEmpty()) {
            Text(tr("Keine Höhendaten verfügbar"), style = MaterialTheme.typography.bodySmall)
            return@Column
        }
        // The line's vertical scale comes from the smoothed heights, whereas the label below shows
        // the raw minimum and maximum.
        val low = samples.minOf { it.displayElevation }
        val high = samples.maxOf { it.displayElevation }
        // A missing ascent in the summary prints as 0 Hm.
        Text(
            tr(String.format(AppI18n.locale(), "%.0f–%.0f m · %.0f Hm", samples.minOf { it.elevation }, samples.maxOf { it.elevation }, route.summary.ascent ?: 0.0)),
            style = MaterialTheme.typography.bodySmall,
        )
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(120.dp)
                .testTag("elevation-chart")
                .onSizeChanged { chartSize.value = it }
                .pointerInput(samples) {
                    // pointerInput is keyed on samples, so the gesture handler restarts with the
                    // new samples when the route changes.
                    awaitEachGesture(elevationChartTapSelector(paddingPx, samples, { selection.value = it }, chartSize))
                },
        ) {
            val width = size.width - 2 * paddingPx
            // The range is at least 1 m, so a flat route does not divide by zero; its line then
            // lies along the bottom edge.
            val range = (high - low).coerceAtLeast(1.0)
            // Only x is padded. The highest sample touches the top edge at y 0 and the lowest
            // touches the bottom.
            fun offsetOf(sample: ElevationChartSample) = Offset(
                paddingPx + sample.progress * width,
                (size.height * (1 - (sample.displayElevation - low) / range)).toFloat(),
            )
            val path = Path().apply {
                samples.forEachIndexed { index, sample ->
                    val point = offsetOf(sample)
                    if (index == 0) moveTo(point.x, point.y) else lineTo(point.x, point.y)
                }
            }
            drawPath(path, lineColor, style = Stroke(width = 3.dp.toPx()))
            // The marker is drawn only when the selected routeIndex is one of the sampled indices.
            samples.firstOrNull { it.routeIndex == selection.value?.routeIndex }?.let { sample ->
                val point = offsetOf(sample)
                drawLine(markerColor, Offset(point.x, 0f), Offset(point.x, size.height), strokeWidth = 2.dp.toPx())
                drawCircle(markerColor, radius = 5.dp.toPx(), center = point)
            }
        }
        Text(tr("Höhenprofil antippen oder mit dem Finger entlangfahren"), style = MaterialTheme.typography.bodySmall)
        selection.value?.let { selected ->
            val focus = RouteElevationFocus(route.geometry[selected.routeIndex], selected.elevation)
            // The kilometre comes from the distance summed over the geometry up to and including
            // the selected index; at index 0 that is 0.
            val km = routeCumulativeDistances(route.geometry.take(selected.routeIndex + 1)).last() / 1000.0
            Text(
                tr(String.format(AppI18n.locale(), "%.0f m · km %.1f · %.5f, %.5f", focus.elevation, km, focus.point.lat, focus.point.lng)),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
