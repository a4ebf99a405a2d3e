/*
 * Creates a POI through the API, uploads each given image as its photo, and mirrors progress and
 * outcome in the shared UI state. A failed create, or one returning no data record, only clears
 * saving and sets a notice; failed photos are just counted into the notice.
 */
package net.talsano.feature.map

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.talsano.core.model.CreatePoiRequest
import net.talsano.core.network.TalsaNoApi
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

internal suspend fun CoroutineScope.createPoiWithPhotos(
    state: MutableState<MapUiState>,
    api: TalsaNoApi,
    request: CreatePoiRequest,
    imageUris: List<Uri>,
    context: Context,
) {
    state.value = state.value.copy(saving = true)
    runCatching {
        api.createPoi(request).data
            ?: error("POI wurde ohne Datensatz gespeichert.")
    }.onSuccess { created ->
        var uploadFailures = 0
        // Each upload has its own runCatching, so one failing image does not stop the rest; an
        // empty list gives the plain success notice.
        imageUris.forEach { imageUri ->
            runCatching {
                val upload = prepareUpload(context, imageUri)
                api.uploadPoiPhoto(
                    created.id,
                    MultipartBody.Part.createFormData(
                        "photo",
                        upload.name,
                        upload.asRequestBody("image/jpeg".toMediaType()),
                    ),
                    nearbyUploadFields(
                        state.value.userLocation,
                        state.value.userLocationAccuracyM,
                    ),
                )
            }.onFailure {
                uploadFailures += 1
            }
        }
        // The filter drops any entry with the new id before appending it; poiTotal uses the old
        // list size, so a total of 10 with 12 listed POIs gives 13.
        state.value = state.value.copy(
            saving = false,
            selectedPoi = null,
            pois = state.value.pois.filterNot { poi -> poi.id == created.id } + created,
            poiTotal = maxOf(state.value.poiTotal, state.value.pois.size + 1),
            notice = if (uploadFailures == 0) "POI wurde eingetragen." else "POI gespeichert, $uploadFailures Foto(s) konnten nicht hochgeladen werden.",
        )
        // Runs only after the local list already holds the new POI.
        refreshOwnPois(api, state)
        openPoi(state, api, created)
    }.onFailure { error ->
        state.value = state.value.copy(
            saving = false,
            notice = error.message ?: "POI konnte nicht gespeichert werden.",
        )
    }
}
