/*
 * Builds story data from a recording and its points with toStoryData, then renders it to a file
 * through StoryShare.
 */
package net.talsano.feature.profile

import android.content.Context

import java.io.File

import net.talsano.core.model.GeoPoint
import net.talsano.core.model.NavigationRecording
import net.talsano.core.ui.StoryShare

internal suspend fun renderStoryFile(
    context: Context,
    recording: NavigationRecording,
    points: List<GeoPoint>,
): File = StoryShare.render(context, toStoryData(recording, points))
