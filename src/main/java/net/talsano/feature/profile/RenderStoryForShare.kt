package net.talsano.feature.profile

import android.content.Context
import java.io.File
import net.talsano.core.model.SavedRoute
import net.talsano.core.ui.StoryShare

/** Renders the result story bitmap to a file for sharing. */
internal class RenderStoryForShare(
    private val context: Context,
    private val route: SavedRoute,
    private val track: TourTrack,
) {
    /**
     * Runs on the caller's dispatcher without error handling; render exceptions reach the caller.
     */
    suspend fun renderStory(): File = StoryShare.render(context, toStoryData(route, track.points))
}
