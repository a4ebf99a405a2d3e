/*
 * Renders and saves a recording's story image on the IO dispatcher, reporting the result in a long
 * toast.
 */
package net.talsano.feature.profile

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.talsano.core.model.GeoPoint
import net.talsano.core.model.NavigationRecording

/**
 * Erzeugt das Story-Bild und speichert es.
 */
internal suspend fun saveStory(
    recording: NavigationRecording,
    points: List<GeoPoint>,
    context: Context,
) {
    // Saving runs only after rendering returns a file; an exception from either step reaches
    // onFailure.
    runCatching {
        val file = withContext(Dispatchers.IO) { renderStoryFile(context, recording, points) }
        withContext(Dispatchers.IO) { saveStoryImage(context, file) }
    }.onSuccess {
        Toast.makeText(context, "Ergebnisbild wurde unter Bilder/talsaNo gespeichert.", Toast.LENGTH_LONG).show()
    }.onFailure {
        // Shows the exception's message, or the fixed text when the message is null.
        Toast.makeText(context, it.message ?: "Bild konnte nicht gespeichert werden.", Toast.LENGTH_LONG).show()
    }
}
