/*
 * Adapts ride-story sharing into a no-argument function that launches a new share coroutine in the
 * stored scope on each invocation.
 */
package net.talsano.feature.planner

import android.content.Context
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal class ShareRideStoryAction(
  private val scope: CoroutineScope,
  private val recording: State<NavigationRecordingSnapshot>,
  private val context: Context
) : () -> Unit {
  override fun invoke() {
    scope.shareCompletedRideStory(recording, context)
  }
}
