package net.talsano.feature.profile

import android.content.Context
import android.net.Uri

import java.io.File

import net.talsano.core.ui.StoryShare

/**
 * Returns the saved image's Uri; saveStory discards it. A save that yields no Uri throws, so
 * saveStory reports it as a failure.
 */
internal suspend fun saveStoryImage(context: Context, file: File): Uri =
    StoryShare.save(context, file) ?: throw IllegalStateException("Bild konnte nicht gespeichert werden.")
