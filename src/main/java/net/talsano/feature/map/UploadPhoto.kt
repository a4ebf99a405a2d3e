/*
 * Marks the state as uploading, turns the picked Uri into a cached JPEG with prepareUpload, and
 * posts it as the multipart part "photo" together with the fields from nearbyUploadFields.
 * Uploading is cleared again whether the call succeeds or fails.
 */
package net.talsano.feature.map

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import net.talsano.core.model.Poi
import net.talsano.core.network.TalsaNoApi
import net.talsano.core.network.toApiFailure
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Uploads one photo to an existing POI with the user's position; the new photo joins the open
 * POI's pager. The server's refusal (e.g. too far away) shows as the error.
 */
internal suspend fun uploadPhoto(
    state: MutableState<MapUiState>,
    context: Context,
    api: TalsaNoApi,
    poi: Poi,
    uri: Uri,
) {
    state.value = state.value.copy(uploading = true)
    runCatching {
        val file = prepareUpload(context, uri)
        val part = MultipartBody.Part.createFormData("photo", file.name, file.asRequestBody("image/jpeg".toMediaType()))
        // The position is read from state at call time, so without a userLocation no position
        // fields are sent. Null data is turned into an error so that it takes the failure path.
        api.uploadPoiPhoto(poi.id, part, nearbyUploadFields(state.value.userLocation, state.value.userLocationAccuracyM))
            .data ?: error("Foto-Upload ist an dieser Position nicht verfügbar.")
    }.onSuccess { photo ->
        val updated = state.value.selectedPoi?.takeIf { it.id == poi.id }?.let { it.copy(photos_count = it.photos_count + 1) }
        // The count and the photo list grow only if the uploaded POI is still the selected one;
        // otherwise the selection is left as it was and only the notice is set.
        state.value = state.value.copy(
            uploading = false,
            selectedPoi = updated ?: state.value.selectedPoi,
            selectedPhotos = if (updated != null) state.value.selectedPhotos + photo else state.value.selectedPhotos,
            notice = "Foto wurde hochgeladen.",
        )
    }.onFailure { error ->
        state.value = state.value.copy(uploading = false, error = error.toApiFailure("Foto konnte nicht hochgeladen werden.").message)
    }
}
