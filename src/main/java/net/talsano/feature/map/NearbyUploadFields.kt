package net.talsano.feature.map

import net.talsano.core.model.GeoPoint
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The form fields that tell the server where the photo was taken; empty without a position, and
 * without accuracy when the fix has none.
 */
internal fun nearbyUploadFields(location: GeoPoint?, accuracy: Float?): Map<String, RequestBody> {
    if (location == null) return emptyMap()
    return buildMap {
        put("latitude", location.lat.toString().toRequestBody())
        put("longitude", location.lng.toString().toRequestBody())
        accuracy?.let { put("accuracy", it.toString().toRequestBody()) }
    }
}
