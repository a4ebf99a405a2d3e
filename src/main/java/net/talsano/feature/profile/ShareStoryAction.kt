/*
 * Renders the route's story image on the IO dispatcher and hands the file to the share call; if
 * rendering fails, a toast is shown instead.
 */
package net.talsano.feature.profile

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.talsano.core.model.SavedRoute
import net.talsano.core.ui.StoryShare

/** Renders the result story on the IO dispatcher and shares it; shows a toast on failure. */
internal class ShareStoryAction(
    private val route: SavedRoute,
    private val track: TourTrack,
    private val context: Context,
) {
    suspend fun perform() {
        // Built before runCatching so one value feeds both the render and the share call; an
        // exception here goes to the caller instead of the toast.
        val story = toStoryData(route, track.points)
        runCatching {
            withContext(Dispatchers.IO) { StoryShare.render(context, story) }
        }.fold(
            onSuccess = { file -> StoryShare.share(context, file, story) },
            onFailure = { Toast.makeText(context, it.message ?: "Bild konnte nicht geteilt werden.", Toast.LENGTH_LONG).show() },
        )
    }
}
