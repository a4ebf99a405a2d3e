/*
 * Delegates the rendering of ride story data to StoryShare and returns the resulting file.
 */
package net.talsano.feature.planner

import android.content.Context

import java.io.File

import net.talsano.core.ui.StoryResultData
import net.talsano.core.ui.StoryShare

private fun renderRideStory(context: Context, data: StoryResultData): File =
    StoryShare.render(context, data)
