/*
 * Renders a recording's story image on the IO dispatcher and shares the file with the same story
 * data.
 */
package net.talsano.feature.profile

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.talsano.core.model.GeoPoint
import net.talsano.core.model.NavigationRecording
import net.talsano.core.ui.StoryShare

/** Erzeugt das Story-Bild und teilt es. */
internal suspend fun shareStory(
    recording: NavigationRecording,
    points: List<GeoPoint>,
    context: Context,
) {
    val data = toStoryData(recording, points)
    // Only rendering is inside runCatching; sharing runs in onSuccess once a file exists.
    runCatching {
        withContext(Dispatchers.IO) { renderStory(context, data) }
    }.onSuccess { file ->
        StoryShare.share(context, file, data)
    }.onFailure {
        // Uses the exception's message, or the fixed text when the message is null.
        Toast.makeText(context, it.message ?: "Bild konnte nicht geteilt werden.", Toast.LENGTH_LONG).show()
    }
}
