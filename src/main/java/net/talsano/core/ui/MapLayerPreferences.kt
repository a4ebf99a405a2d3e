/*
 * Persists the map layer selection, a base layer plus three on/off overlays, and a traffic API key
 * in one store. It also holds the degree helpers that HeadingCalibrationPreferences uses.
 */
package net.talsano.core.ui

import android.content.Context

import net.talsano.core.model.MapBaseLayer
import net.talsano.core.model.MapLayerSelection

class MapLayerPreferences(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("talsano_map_layers", Context.MODE_PRIVATE)

    /**
     * Overlays default to off when never saved; the base layer's fallback is left to
     * MapBaseLayer.fromStorage.
     */
    fun selection(): MapLayerSelection = MapLayerSelection(
        base = MapBaseLayer.fromStorage(prefs.getString(KEY_BASE, null)),
        cycling = prefs.getBoolean(KEY_CYCLING, false),
        weatherRadar = prefs.getBoolean(KEY_WEATHER, false),
        traffic = prefs.getBoolean(KEY_TRAFFIC, false),
    )

    fun saveSelection(selection: MapLayerSelection) {
        // All four fields go in one edit, so they are written together.
        prefs.edit()
            .putString(KEY_BASE, selection.base.storageValue)
            .putBoolean(KEY_CYCLING, selection.cycling)
            .putBoolean(KEY_WEATHER, selection.weatherRadar)
            .putBoolean(KEY_TRAFFIC, selection.traffic)
            .apply()
    }

    fun trafficApiKey(): String = prefs.getString(KEY_TRAFFIC_API_KEY, "").orEmpty()

    fun saveTrafficApiKey(value: String) {
        prefs.edit().putString(KEY_TRAFFIC_API_KEY, value.trim()).apply()
    }

    private companion object {
        const val KEY_BASE = "base"
        const val KEY_CYCLING = "cycling"
        const val KEY_WEATHER = "weather"
        const val KEY_TRAFFIC = "traffic"
        const val KEY_TRAFFIC_API_KEY = "traffic_api_key"
    }
}

fun normalizeDegrees(value: Float): Float {
    // Kotlin's % keeps the dividend's sign, so adding 360 and taking % again yields [0, 360). For
    // example, -30 gives 330 and 370 gives 10.
    return (value % 360f + 360f) % 360f
}

fun normalizeSignedDegrees(value: Float): Float {
    val normalized = normalizeDegrees(value)
    // Shifts the range to (-180, 180]: 270 becomes -90, while 180 and -180 both give 180.
    return if (normalized > 180f) normalized - 360f else normalized
}
