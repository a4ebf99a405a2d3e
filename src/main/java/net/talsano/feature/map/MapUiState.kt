/*
 * Holds the whole map screen state as one immutable value: load, save and upload flags, POIs and
 * categories, the selection with its photos, filters, the user's position, and create or edit
 * targets.
 */
package net.talsano.feature.map

import net.talsano.core.model.AppBootstrap
import net.talsano.core.model.GeoPoint
import net.talsano.core.model.Poi
import net.talsano.core.model.PoiCategory
import net.talsano.core.model.PoiPhoto

/**
 * By default, loading is true, every list is empty and every optional value is null, and poiTotal
 * is kept apart from pois.size.
 */
internal data class MapUiState(
    val loading: Boolean = true,
    val saving: Boolean = false,
    val uploading: Boolean = false,
    val bootstrap: AppBootstrap? = null,
    val categories: List<PoiCategory> = emptyList(),
    val pois: List<Poi> = emptyList(),
    val poiTotal: Int = 0,
    val ownPoiIds: Set<Long> = emptySet(),
    val selectedPoi: Poi? = null,
    val selectedPhotos: List<PoiPhoto> = emptyList(),
    val filters: PoiFilters = PoiFilters(),
    val userLocation: GeoPoint? = null,
    val userLocationAccuracyM: Float? = null,
    val createPosition: GeoPoint? = null,
    val editingPoi: Poi? = null,
    val error: String? = null,
    val notice: String? = null,
)
