/*
 * Returns a pointer-input block that maps each pointer x position to a chart selection through
 * selectAtX, passing the horizontal padding, the samples and the measured chart size. Each change
 * it handles is consumed.
 */
package net.talsano.feature.planner

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.IntSize

// Selects the sample under the pointer on press and keeps following it while the pointer stays down.
internal fun elevationChartTapSelector(
  horizontalPaddingPx: Float,
  samples: List<ElevationChartSample>,
  onSelected: (ElevationSelection?) -> Unit,
  chartSize: MutableState<IntSize>
): suspend AwaitPointerEventScope.() -> Unit = {
  val down = awaitFirstDown(requireUnconsumed = false)
  selectAtX(horizontalPaddingPx, samples, onSelected, chartSize, down.position.x)
  down.consume()
  while (true) {
    val event = awaitPointerEvent()
    // Only the pointer that began the gesture is followed; if an event carries no change for it,
    // tracking stops.
    val change = event.changes.firstOrNull { it.id == down.id } ?: break
    if (!change.pressed) break
    selectAtX(horizontalPaddingPx, samples, onSelected, chartSize, change.position.x)
    // Consuming each handled move marks it as used for any later pointer handlers.
    change.consume()
  }
}
