/*
 * Renders the current ride recording into a story image on the IO dispatcher, then shares it. If
 * rendering fails, a long toast shows the error message instead. shareCompletedRideStory starts
 * this work as a new coroutine in the receiver scope.
 */
package net.talsano.feature.planner

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.talsano.core.ui.StoryShare

private class ShareCompletedRideStoryAction(
  private val recording: State<NavigationRecordingSnapshot>,
  private val context: Context
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The snapshot is read once, when the coroutine runs, so later changes to the recording do not
    // affect this share.
    val storyData = recording.value.toStoryData()
    val result = runCatching {
      // After rendering, withContext returns to the caller's dispatcher, so the share and the
      // toast run there.
      withContext(Dispatchers.IO) {
        StoryShare.render(context, storyData)
      }
    }
    result.onSuccess { image ->
      StoryShare.share(context, image, storyData)
    }
    // runCatching covers only render, so this branch reports rendering failures. The fallback text
    // is used when the exception has no message.
    result.exceptionOrNull()?.let {
      Toast.makeText(
        context,
        it.message ?: "Ergebnisbild konnte nicht geteilt werden.",
        Toast.LENGTH_LONG
      ).show()
    }
  }
}

internal fun CoroutineScope.shareCompletedRideStory(recording: State<NavigationRecordingSnapshot>, context: Context) {
  launch(block = ShareCompletedRideStoryAction(recording, context))
}
