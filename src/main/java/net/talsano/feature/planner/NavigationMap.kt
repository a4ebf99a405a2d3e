package net.talsano.feature.planner

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import net.talsano.core.model.GeoPoint
import net.talsano.core.model.MapBaseLayer
import net.talsano.core.model.resolveBaseTiles
import net.talsano.core.ui.NavigationMapThemeMode
import net.talsano.core.ui.talsanoMapStyleBuilder
import net.talsano.feature.map.featureCollection
import net.talsano.feature.map.pointFeature
import net.talsano.feature.map.rasterStyleJson
import net.talsano.feature.map.rememberLifecycleMapView
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource

internal const val NAVIGATION_ROUTE_SOURCE = "talsano-navigation-route"
internal const val NAVIGATION_POSITION_SOURCE = "talsano-navigation-position"

/**
 * The ride screen's map: the route as the green line, the position with its bearing and accuracy,
 * the camera following it; dark or light per [themeMode].
 */
@Composable
internal fun NavigationMap(guidance: GuidanceRoute, location: NavigationMapLocation?, themeMode: NavigationMapThemeMode, modifier: Modifier) {
    val mapView = rememberLifecycleMapView()
    var map by remember { mutableStateOf<MapLibreMap?>(null) }
    var style by remember { mutableStateOf<Style?>(null) }
    LaunchedEffect(mapView) { mapView.getMapAsync { map = it } }
    val position = location?.point ?: guidance.geometry.first()
    val dark = when (themeMode) {
        NavigationMapThemeMode.DARK -> true
        NavigationMapThemeMode.LIGHT -> false
        NavigationMapThemeMode.AUTO -> isSystemInDarkTheme() || sunBelowHorizon(position, System.currentTimeMillis())
    }
    LaunchedEffect(map, dark, guidance) {
        val ready = map ?: return@LaunchedEffect
        val base = MapBaseLayer.STANDARD.resolveBaseTiles(null, dark)
        style = null
        ready.setStyle(talsanoMapStyleBuilder(base) { rasterStyleJson(base, emptyList()) }) { loaded ->
            val line = JSONArray(guidance.geometry.map { JSONArray().put(it.lng).put(it.lat) })
            val route = JSONObject().put("type", "Feature").put("geometry", JSONObject().put("type", "LineString").put("coordinates", line))
            loaded.addSource(GeoJsonSource(NAVIGATION_ROUTE_SOURCE, featureCollection(listOf(route))))
            loaded.addLayer(LineLayer(NAVIGATION_ROUTE_SOURCE, NAVIGATION_ROUTE_SOURCE).withProperties(PropertyFactory.lineColor("#2E7D32"), PropertyFactory.lineWidth(6f)))
            loaded.addSource(GeoJsonSource(NAVIGATION_POSITION_SOURCE, featureCollection(emptyList())))
            loaded.addLayer(CircleLayer(NAVIGATION_POSITION_SOURCE, NAVIGATION_POSITION_SOURCE).withProperties(PropertyFactory.circleColor("#1565C0"), PropertyFactory.circleRadius(8f)))
            style = loaded
        }
    }
    LaunchedEffect(style, position) {
        val loaded = style ?: return@LaunchedEffect
        location?.let { here ->
            val properties = JSONObject().put("bearing", here.bearing).put("accuracy", here.accuracyMeters ?: JSONObject.NULL)
            loaded.getSourceAs<GeoJsonSource>(NAVIGATION_POSITION_SOURCE)
                ?.setGeoJson(featureCollection(listOf(pointFeature(here.point.lat, here.point.lng).put("properties", properties))))
        }
        map?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(position.lat, position.lng), 16.0))
    }
    AndroidView(factory = { mapView }, modifier = modifier)
}

/** Whether the sun stands below the horizon (refraction included) at [point] and [epochMillis]. */
internal fun sunBelowHorizon(point: GeoPoint, epochMillis: Long): Boolean {
    val rad = PI / 180
    val days = epochMillis / 86_400_000.0 - 10_957.5
    val anomaly = (357.529 + 0.98560028 * days) * rad
    val longitude = (280.459 + 0.98564736 * days) * rad + (1.915 * sin(anomaly) + 0.020 * sin(2 * anomaly)) * rad
    val obliquity = (23.439 - 0.00000036 * days) * rad
    val rightAscension = atan2(cos(obliquity) * sin(longitude), cos(longitude))
    val declination = asin(sin(obliquity) * sin(longitude))
    val hourAngle = (280.46061837 + 360.98564736629 * days + point.lng) * rad - rightAscension
    val altitude = asin(sin(point.lat * rad) * sin(declination) + cos(point.lat * rad) * cos(declination) * cos(hourAngle))
    return altitude < -0.833 * rad
}
