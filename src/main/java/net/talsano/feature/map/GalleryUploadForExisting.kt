/*
 * Forwards a gallery-picked URI in the same way as the camera path, with the same arguments, so
 * both sources use one upload routine.
 */
package net.talsano.feature.map

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import net.talsano.core.model.Poi
import net.talsano.core.network.TalsaNoApi

internal suspend fun galleryUploadForExisting(
    poi: Poi,
    uri: Uri,
    state: MutableState<MapUiState>,
    context: Context,
    api: TalsaNoApi
) {
    uploadPhoto(state, context, api, poi, uri)
}
