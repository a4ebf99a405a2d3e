/*
 * Renders a story image file from already-built story data by delegating to StoryShare.render.
 */
package net.talsano.feature.profile

import android.content.Context

import java.io.File

import net.talsano.core.ui.StoryResultData
import net.talsano.core.ui.StoryShare

internal suspend fun renderStory(context: Context, data: StoryResultData): File = StoryShare.render(context, data)
