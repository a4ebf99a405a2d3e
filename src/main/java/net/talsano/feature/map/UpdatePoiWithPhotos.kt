/*
 * Updates an existing POI through the API, then uploads each chosen image as a photo, reporting
 * progress and result through the shared Compose UI state. Photo uploads start only after the POI
 * update succeeds. A failed upload is counted and does not stop the loop, and the count decides
 * the notice text.
 */
package net.talsano.feature.map

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import net.talsano.core.model.CreatePoiRequest
import net.talsano.core.model.Poi
import net.talsano.core.model.UpdatePoiRequest
import net.talsano.core.network.TalsaNoApi

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

internal suspend fun updatePoiWithPhotos(
    request: CreatePoiRequest,
    state: MutableState<MapUiState>,
    api: TalsaNoApi,
    poi: Poi,
    imageUris: List<Uri>,
    context: Context
) {
    // Saving is set before any suspend call and cleared on both the success and the failure path.
    state.value = state.value.copy(
        saving = true
    )

    val updateRequest = UpdatePoiRequest(
        name = request.name,
        type = request.type,
        latitude = request.latitude,
        longitude = request.longitude,
        address = request.address,
        city = request.city,
        zip = request.zip,
        opening_hours = request.opening_hours,
        description = request.description,
        amenities = request.amenities
    )

    runCatching {
        // A null data field is turned into an exception here, so it reaches onFailure and its
        // message becomes the notice.
        api.updatePoi(poi.id, updateRequest).data ?: error("POI konnte nicht gelesen werden.")
    }.onSuccess { updatedPoi ->
        var failedPhotos = 0
        // Each upload has its own runCatching, so with three images and one failure the notice
        // reports "1 Foto(s)".
        imageUris.forEach { uri ->
            runCatching {
                val file = prepareUpload(context, uri)
                val filePart = MultipartBody.Part.createFormData(
                    name = "photo",
                    filename = file.name,
                    body = file.asRequestBody("image/jpeg".toMediaType())
                )
                api.uploadPoiPhoto(
                    poi.id,
                    filePart,
                    nearbyUploadFields(state.value.userLocation, state.value.userLocationAccuracyM)
                )
            }.onFailure {
                failedPhotos += 1
            }
        }
        // The POI is replaced by id; if no entry matches, the list stays unchanged.
        state.value = state.value.copy(
            saving = false,
            pois = state.value.pois.map { if (it.id == updatedPoi.id) updatedPoi else it },
            editingPoi = null,
            notice = if (failedPhotos == 0) "POI wurde aktualisiert." else "POI aktualisiert, $failedPhotos Foto(s) fehlgeschlagen."
        )
        openPoi(state, api, updatedPoi)
    }.onFailure { throwable ->
        state.value = state.value.copy(
            saving = false,
            notice = throwable.message ?: "POI konnte nicht aktualisiert werden."
        )
    }
}
