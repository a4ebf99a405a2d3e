/*
 * Renders the route's story image from its track points, then saves the file to the gallery, with
 * both steps on the IO dispatcher; a toast reports either outcome.
 */
package net.talsano.feature.profile

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.talsano.core.model.SavedRoute
import net.talsano.core.ui.StoryShare

/** Renders the result story and saves it to the gallery, reporting the outcome with a toast. */
internal class SaveStoryAction(
    private val context: Context,
    private val route: SavedRoute,
    private val track: TourTrack,
) {
    suspend fun perform() {
        runCatching {
            // Render and save share one runCatching, so an exception from either step ends in the
            // failure toast, which shows the exception's message or the fixed fallback text.
            val file = withContext(Dispatchers.IO) {
                StoryShare.render(context, toStoryData(route, track.points))
            }
            withContext(Dispatchers.IO) { StoryShare.save(context, file) }
        }.fold(
            onSuccess = { Toast.makeText(context, "Ergebnisbild wurde unter Bilder/talsaNo gespeichert.", Toast.LENGTH_LONG).show() },
            onFailure = { Toast.makeText(context, it.message ?: "Bild konnte nicht gespeichert werden.", Toast.LENGTH_LONG).show() },
        )
    }
}
