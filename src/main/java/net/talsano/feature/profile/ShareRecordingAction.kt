/*
 * Renders a recording's story image file on the IO dispatcher, then passes that file and story
 * data built by toStoryData to StoryShare back on the caller's context.
 */
package net.talsano.feature.profile

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.talsano.core.model.GeoPoint
import net.talsano.core.model.NavigationRecording
import net.talsano.core.ui.StoryShare

internal suspend fun shareRecording(
    context: Context,
    recording: NavigationRecording,
    points: List<GeoPoint>,
) {
    // Any exception from the render becomes a failure, and its message is shown as a long Toast,
    // or a fixed fallback when the message is null.
    runCatching {
        // The story image file is produced off the main thread.
        withContext(Dispatchers.IO) {
            renderStoryFile(context, recording, points)
        }
    }.onSuccess { file ->
        StoryShare.share(context, file, toStoryData(recording, points))
    }.onFailure { error ->
        Toast.makeText(
            context,
            error.message ?: "Bild konnte nicht geteilt werden.",
            Toast.LENGTH_LONG,
        ).show()
    }
}
