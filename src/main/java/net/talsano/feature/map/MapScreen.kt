/*
 * Runs the POI map screen: a MapLibre view inside a lifecycle-bound MapView, overlaid with search,
 * a toolbar and a bottom panel, all driven by one MapUiState held in a MutableState. Effects load
 * configuration and categories once, rebuild the style when layers, theme or tile config change,
 * and reload viewport POIs when the rounded camera bounds change or the user asks. Once a style is
 * loaded, further effects push markers, clusters and the user position into its GeoJSON sources.
 * Location updates run only in location start mode with permission, and the camera and gallery
 * launchers either collect photos for the form or upload them to the selected POI. The dialog
 * state and the POI fields of MapUiState decide which form, panel or dialog shows; helpers at the
 * end build the sources and layers and turn map taps into cluster zooms or opened POIs.
 */
package net.talsano.feature.map

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddLocationAlt
import androidx.compose.material.icons.outlined.FilterList
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.io.File
import java.util.Locale
import kotlin.math.hypot
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import net.talsano.core.model.GeoPoint
import net.talsano.core.model.Poi
import net.talsano.core.model.RasterOverlayTiles
import net.talsano.core.model.resolveBaseTiles
import net.talsano.core.model.trafficOverlayTiles
import net.talsano.core.network.MapOverlayService
import net.talsano.core.network.TalsaNoApi
import net.talsano.core.network.toApiFailure
import net.talsano.core.ui.AppLocationStartMode
import net.talsano.core.ui.MapCacheStatusBadge
import net.talsano.core.ui.MapLayerPreferences
import net.talsano.core.ui.poiCategoryLabel
import net.talsano.core.ui.rememberMapNetworkState
import net.talsano.core.ui.talsanoMapStyleBuilder
import net.talsano.core.ui.tr
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource

/**
 * Source ids; the circle layers reuse them as layer ids, and the symbol layers add a suffix to
 * them.
 */
internal const val POI_SOURCE = "talsano-pois"
internal const val CLUSTER_SOURCE = "talsano-poi-clusters"
internal const val USER_SOURCE = "talsano-user"

@Composable
internal fun MapScreen(api: TalsaNoApi, locationStartMode: AppLocationStartMode, onPlanToPoi: (Poi) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // All screen data lives in this one MapUiState; writers copy from state.value rather than ui,
    // so updates from callbacks and coroutines build on the newest value.
    val state = remember { mutableStateOf(MapUiState()) }
    val ui = state.value
    val layerPreferences = remember { MapLayerPreferences(context) }
    var layers by remember { mutableStateOf(layerPreferences.selection()) }
    var trafficKey by remember { mutableStateOf(layerPreferences.trafficApiKey()) }
    var radar by remember { mutableStateOf<RasterOverlayTiles?>(null) }
    // Keyed on the parameter, so a new start mode from the caller resets the choice made locally
    // in the ask dialog.
    var startMode by remember(locationStartMode) { mutableStateOf(locationStartMode) }
    var map by remember { mutableStateOf<MapLibreMap?>(null) }
    var style by remember { mutableStateOf<Style?>(null) }
    // The camera zoom from the last camera-idle event; it stays 1.0 until the first one.
    var zoom by remember { mutableStateOf(1.0) }
    var viewportBounds by remember { mutableStateOf<String?>(null) }
    // Bumped by the refresh button; it is part of the POI request key, so the same viewport loads
    // again.
    var nonce by remember { mutableIntStateOf(0) }
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<MapSearchResult>?>(null) }
    var dialog by remember { mutableStateOf<MapDialog?>(null) }
    // Photos picked for the create or edit form; the list is cleared whenever either form is
    // opened.
    val formPhotos = remember { mutableStateListOf<Uri>() }

    // Bootstrap (start view, tiles, POI cap), categories and the own POIs.
    // Keyed on Unit: a Retrofit proxy is not equal to itself, so keying on api would relaunch every recomposition.
    LaunchedEffect(Unit) {
        // Both calls run in parallel inside coroutineScope, so if either fails the other is
        // cancelled and the whole step fails; loading then ends with an error and the categories
        // stay as they were.
        runCatching {
            coroutineScope {
                val bootstrap = async { api.bootstrap().data }
                val categories = async { api.poiCategories().data.orEmpty() }
                bootstrap.await() to categories.await()
            }
        }.onSuccess { (bootstrap, categories) ->
            state.value = state.value.copy(loading = false, bootstrap = bootstrap, categories = categories)
        }.onFailure { error ->
            state.value = state.value.copy(loading = false, error = error.toApiFailure("Kartenkonfiguration konnte nicht geladen werden.").message)
        }
        // Runs after the bootstrap step whether that step succeeded or not.
        refreshOwnPois(api, state)
    }
    LaunchedEffect(layers.weatherRadar) {
        // Radar tiles are fetched once and kept: switching the overlay off and on again reuses
        // them, and a failed fetch leaves radar null so the next switch-on tries again.
        if (layers.weatherRadar && radar == null) {
            runCatching { MapOverlayService.latestRainRadarTiles() }
                .onSuccess { radar = it }
                .onFailure { state.value = state.value.copy(error = "Regenradar ist gerade nicht erreichbar.") }
        }
    }

    val mapView = rememberLifecycleMapView()
    LaunchedEffect(mapView) {
        mapView.getMapAsync { ready ->
            ready.addOnCameraIdleListener {
                val bounds = ready.projection.visibleRegion.latLngBounds
                zoom = ready.cameraPosition.zoom
                // Bounds are recorded only once the view has a width, so nothing is taken before
                // layout; the order is south, west, north, east with five decimals, e.g.
                // "47.00000,8.00000,47.50000,8.60000".
                if (mapView.width > 0) viewportBounds = String.format(
                    Locale.US, "%.5f,%.5f,%.5f,%.5f",
                    bounds.latitudeSouth, bounds.longitudeWest, bounds.latitudeNorth, bounds.longitudeEast,
                )
            }
            // The tap helper gets the screen density to turn its 24 dp radius into pixels; opening
            // a POI is launched on the screen's coroutine scope.
            ready.addOnMapClickListener { point -> mapClick(ready, point, state, mapView.resources.displayMetrics.density) { poi ->
                scope.launch { OpenPoiAction(poi, state, api).perform() }
            } }
            // map is set only after both listeners are attached, so the effects keyed on map start
            // with a map that already reports idle events and taps.
            map = ready
        }
    }
    // Moves to the configured start view once both map and bootstrap exist; without a bootstrap
    // map config the camera stays where it is.
    LaunchedEffect(map, ui.bootstrap) {
        val center = ui.bootstrap?.map ?: return@LaunchedEffect
        map?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(center.center.lat, center.center.lng), center.zoom))
    }
    // A background with luminance under 0.5 counts as dark, and that flag goes into base tile
    // resolution and restarts the style effect.
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    LaunchedEffect(map, layers, radar, trafficKey, ui.bootstrap, dark) {
        val ready = map ?: return@LaunchedEffect
        val base = layers.base.resolveBaseTiles(ui.bootstrap?.map?.tile, dark)
        val overlays = selectedOverlays(layers, radar, trafficOverlayTiles(trafficKey))
        // style is cleared first, so the source effects below find no style while the new one
        // loads; the sources are added in the load callback before style is set again, and those
        // effects then rerun and refill them.
        style = null
        ready.setStyle(talsanoMapStyleBuilder(base, overlays) { rasterStyleJson(base, overlays) }) { loaded ->
            addPoiLayers(loaded)
            style = loaded
        }
    }

    // The POIs of the viewport; the key rounds the bounds so tiny moves don't reload.
    val request = viewportBounds?.let { bounds ->
        PoiViewportRequest(bounds, bounds.split(',').joinToString(",") { "%.2f".format(Locale.US, it.toDouble()) }, nonce)
    }
    // Example of the key rounding: bounds "47.12345,8.54321,…" and "47.12399,8.54100,…" both give
    // "47.12,8.54,…", so that pan keeps the loaded POIs. While loading is true nothing is
    // requested, so the first request waits for the bootstrap and its poi_limit, with 1500 used
    // when the bootstrap carries none.
    LaunchedEffect(request?.key, request?.nonce, ui.loading) {
        if (request == null || ui.loading) return@LaunchedEffect
        runCatching {
            val response = api.pois(bounds = request.bounds, limit = state.value.bootstrap?.map?.poi_limit ?: 1500)
            // A response with success false is turned into an error here, so it takes the failure
            // path with the server's message.
            if (!response.success) error(response.message ?: "POIs konnten nicht geladen werden.")
            // The total comes from pagination when present, otherwise it is the number of returned
            // items.
            PoiViewportLoad(response.data.orEmpty(), response.pagination?.total ?: response.data.orEmpty().size)
        }.onSuccess { load ->
            state.value = state.value.copy(pois = load.items, poiTotal = load.total)
        }.onFailure { error ->
            state.value = state.value.copy(error = error.toApiFailure("POIs konnten nicht geladen werden.").message)
        }
    }
    // The filter result over the loaded POIs; its size is what the toolbar shows.
    val visible = ui.pois.filter { ui.filters.matches(it, ui.categories) }
    // Marker and cluster GeoJSON is recomputed only when the visible list, the categories or the
    // zoom change.
    val display = remember(visible, ui.categories, zoom) { poiDisplayGeoJson(visible, ui.categories, zoom) }
    // Keyed on style as well, so after a style reload the fresh sources receive the current
    // markers and clusters.
    LaunchedEffect(style, display) {
        style?.getSourceAs<GeoJsonSource>(POI_SOURCE)?.setGeoJson(display.markers)
        style?.getSourceAs<GeoJsonSource>(CLUSTER_SOURCE)?.setGeoJson(display.clusterPoints.toGeoJson())
    }
    // A null location leaves the user source as it is.
    LaunchedEffect(style, ui.userLocation) {
        val user = ui.userLocation ?: return@LaunchedEffect
        style?.getSourceAs<GeoJsonSource>(USER_SOURCE)?.setGeoJson(featureCollection(listOf(pointFeature(user.lat, user.lng))))
    }

    // The user's position, only when the start mode asks for it and Android allows it.
    var permitted by remember { mutableStateOf(hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) || hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) }
    // Fine and coarse location are both requested; either one granted counts as permitted.
    val locationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        permitted = granted.values.any { it }
        if (!permitted) state.value = state.value.copy(error = "Standortfreigabe erforderlich")
    }
    // Asks only in location start mode and only while no permission is held; choosing location in
    // the ask dialog changes startMode and so triggers this.
    LaunchedEffect(startMode) {
        if (startMode == AppLocationStartMode.LOCATION && !permitted) {
            locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
    }
    DisposableEffect(startMode, permitted) {
        // Outside location mode or without permission, no updates are requested.
        if (startMode != AppLocationStartMode.LOCATION || !permitted) return@DisposableEffect LocationUpdatesNoOpDisposable()
        val client = LocationServices.getFusedLocationProviderClient(context)
        // centered belongs to this registration, so the camera jumps to the user only on the first
        // fix that arrives while the map exists; a fix before the map is ready is stored but does
        // not count, and later fixes only move the dot.
        var centered = false
        val callback = LocationUpdatesCallback { point, accuracy ->
            state.value = state.value.copy(userLocation = point, userLocationAccuracyM = accuracy)
            if (!centered) map?.let {
                centered = true
                it.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(point.lat, point.lng), 14.0))
            }
        }
        // High accuracy with a 5 000 ms interval, delivered on the main looper, so the callback
        // can write Compose state and move the camera directly.
        client.requestLocationUpdates(LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5_000L).build(), callback, Looper.getMainLooper())
        LocationUpdatesRemover(client, callback)
    }

    // Photo pickers: the create/edit form collects Uris; for an open POI a photo is uploaded at once.
    var cameraUri by remember { mutableStateOf<Uri?>(null) }
    // TakePicture reports only a Boolean, so the target Uri and whether the shot is for the form
    // are kept here until the result arrives.
    var cameraForForm by remember { mutableStateOf(false) }
    // The form gallery allows several images and appends them all; an empty pick adds nothing.
    val galleryForForm = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { formPhotos += it }
    // The selected POI is read when the result arrives, so if it was closed in the meantime the
    // picked image is dropped.
    val galleryForPoi = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val poi = state.value.selectedPoi
        if (uri != null && poi != null) scope.launch { galleryUploadForExisting(poi, uri, state, context, api) }
    }
    // A cancelled capture returns false and nothing happens; otherwise cameraForForm, set when the
    // camera was requested, decides between the form list and an upload.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val uri = cameraUri?.takeIf { saved } ?: return@rememberLauncherForActivityResult
        val poi = state.value.selectedPoi
        if (cameraForForm) formPhotos += uri else if (poi != null) scope.launch { cameraUploadForExisting(poi, uri, state, context, api) }
    }
    // Each shot gets a new file in the cache's camera folder named by the current milliseconds;
    // FileProvider only returns a Uri if a provider with the authority packageName plus ".files"
    // is declared.
    val launchCamera = {
        val file = File(context.cacheDir, "camera/poi-${System.currentTimeMillis()}.jpg").apply { parentFile?.mkdirs() }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        cameraUri = uri
        camera.launch(uri)
    }
    // On grant the camera starts with the cameraForForm value already set by the request; on
    // denial an error banner shows.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) launchCamera() else state.value = state.value.copy(error = "Kamera-Freigabe erforderlich")
    }
    // cameraForForm is set before the permission check, so it holds both for a direct launch and
    // for one after the permission prompt.
    val photoActions = PhotoActions(
        camera = { forForm ->
            cameraForForm = forForm
            if (hasPermission(context, Manifest.permission.CAMERA)) launchCamera() else cameraPermission.launch(Manifest.permission.CAMERA)
        },
        gallery = { forForm -> if (forForm) galleryForForm.launch("image/*") else galleryForPoi.launch("image/*") },
    )

    Box(Modifier.fillMaxSize()) {
        // The MapView is created once in rememberLifecycleMapView and only hosted here.
        AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())
        Column(Modifier.fillMaxWidth().padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The search centres on the camera target, or on 0,0 before the map is ready; success
            // replaces the result list, while a failure shows an error and keeps the old results.
            val runSearch = {
                val center = map?.cameraPosition?.target ?: LatLng(0.0, 0.0)
                scope.launch {
                    runCatching { PoiAndGeocodeSearch(api, query, context, GeoPoint(center.latitude, center.longitude)).search(this) }
                        .onSuccess { (pois, places) -> results = searchResults(pois, places) }
                        .onFailure { state.value = state.value.copy(error = it.toApiFailure("Keine passenden POIs, Orte oder Adressen gefunden.").message) }
                }
            }
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                placeholder = { Text(tr("POI, Ort oder Adresse suchen")) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { runSearch() }),
                trailingIcon = { IconButton(onClick = { runSearch() }) { Icon(Icons.Outlined.Search, tr("Suchen")) } },
                modifier = Modifier.fillMaxWidth(),
            )
            // results null hides the list, an empty list shows the not-found row, and at most the
            // first eight entries are listed.
            results?.let { found ->
                Surface(shape = MaterialTheme.shapes.medium, shadowElevation = 4.dp) {
                    Column {
                        if (found.isEmpty()) Text(tr("Keine POIs, Orte oder Adressen gefunden"), Modifier.padding(12.dp))
                        found.take(8).forEach { result ->
                            Row(
                                Modifier.fillMaxWidth().clickable {
                                    results = null
                                    // Zooms to at least 14 but keeps a closer zoom, e.g. at 16 it
                                    // stays 16; POI results additionally run the POI's menu
                                    // action.
                                    map?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(result.point.lat, result.point.lng), maxOf(zoom, 14.0)))
                                    result.poi?.let { poi -> scope.launch { OpenPoiMenuAction(poi, state, api).perform() } }
                                }.padding(horizontal = 12.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Text(result.title, style = MaterialTheme.typography.bodyLarge)
                                    if (result.subtitle.isNotBlank()) Text(result.subtitle, style = MaterialTheme.typography.bodySmall)
                                }
                                Text(tr(result.kindLabel), style = MaterialTheme.typography.labelSmall)
                            }
                            HorizontalDivider()
                        }
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                MapCacheStatusBadge(rememberMapNetworkState())
                Text(tr("${visible.size} POIs"), Modifier.padding(horizontal = 8.dp).weight(1f), style = MaterialTheme.typography.labelLarge)
                // Bumping the nonce changes the request key, so the same viewport is loaded again.
                IconButton(onClick = { nonce += 1 }) { Icon(Icons.Outlined.Refresh, tr("Neu laden")) }
                IconButton(onClick = { dialog = MapDialog.Layers }) { Icon(Icons.Outlined.Layers, tr("Karten & Overlays")) }
                IconButton(onClick = { dialog = MapDialog.Filters }) { Icon(Icons.Outlined.FilterList, tr("POIs filtern")) }
                // A new POI starts at the camera centre, with the form photo list emptied first.
                IconButton(onClick = {
                    val center = map?.cameraPosition?.target ?: LatLng(0.0, 0.0)
                    formPhotos.clear()
                    state.value = state.value.copy(createPosition = GeoPoint(center.latitude, center.longitude))
                }) { Icon(Icons.Outlined.AddLocationAlt, tr("POI / Ladestation eintragen")) }
            }
        }
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
            // The error banner comes before the notice; tapping either one clears only that
            // message.
            listOfNotNull(ui.error?.let { it to true }, ui.notice?.let { it to false }).forEach { (text, isError) ->
                Surface(
                    Modifier.fillMaxWidth().padding(8.dp).clickable {
                        state.value = if (isError) state.value.copy(error = null) else state.value.copy(notice = null)
                    },
                    color = if (isError) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.secondaryContainer,
                    shape = MaterialTheme.shapes.medium,
                ) { Text(tr(text), Modifier.padding(12.dp)) }
            }
            val selected = ui.selectedPoi
            val editing = ui.editingPoi
            val create = ui.createPosition
            // Only one panel shows, in this order: create form, edit form, review form, report
            // form, POI details, so an open form hides the selected POI's details.
            when {
                create != null -> PoiForm(
                    title = tr("POI / Ladestation eintragen"),
                    initial = null,
                    position = create,
                    categories = ui.categories,
                    photos = formPhotos,
                    photoActions = photoActions,
                    saving = ui.saving,
                    onDismiss = { state.value = state.value.copy(createPosition = null) },
                ) { request ->
                    val uris = formPhotos.toList()
                    // The create form closes before the request runs; the Uris copied just above
                    // travel with it.
                    state.value = state.value.copy(createPosition = null)
                    scope.launch { createPoiWithPhotos(state, api, request, uris, context) }
                }
                editing != null -> PoiForm(
                    title = tr("POI bearbeiten"),
                    initial = editing,
                    position = GeoPoint(editing.latitude, editing.longitude),
                    categories = ui.categories,
                    photos = formPhotos,
                    photoActions = photoActions,
                    saving = ui.saving,
                    onDismiss = { state.value = state.value.copy(editingPoi = null) },
                ) { request ->
                    val uris = formPhotos.toList()
                    // This callback leaves the edit form open; updatePoiWithPhotos gets the edited
                    // POI and the copied Uris.
                    scope.launch { updatePoiWithPhotos(request, state, api, editing, uris, context) }
                }
                // Review and report forms show only while a POI is selected; the dialog is cleared
                // before the request starts.
                selected != null && dialog == MapDialog.Review -> ReviewForm(onDismiss = { dialog = null }) { rating, comment ->
                    dialog = null
                    scope.launch { submitPoiReview(api, selected, rating, comment, state) }
                }
                selected != null && dialog == MapDialog.Report -> ReportForm(onDismiss = { dialog = null }) { reason, details ->
                    dialog = null
                    scope.launch { submitPoiReport(api, selected, reason, details, state) }
                }
                // Editing is offered only for POIs whose id is in ownPoiIds; closing also drops
                // the photos loaded for that POI.
                selected != null -> PoiDetails(
                    poi = selected,
                    photos = ui.selectedPhotos,
                    categories = ui.categories,
                    canEdit = selected.id in ui.ownPoiIds,
                    uploading = ui.uploading,
                    photoActions = photoActions,
                    onPlanToPoi = onPlanToPoi,
                    onEdit = { formPhotos.clear(); state.value = state.value.copy(editingPoi = selected) },
                    onDialog = { dialog = it },
                    onClose = { state.value = state.value.copy(selectedPoi = null, selectedPhotos = emptyList()) },
                )
            }
        }
    }

    // Tapping outside does nothing, so the user has to pick one of the two start modes.
    if (startMode == AppLocationStartMode.ASK) {
        AlertDialog(
            onDismissRequest = {},
            title = { Text(tr("Wie möchtest du talsaNo starten?")) },
            text = { Text(tr("Du entscheidest, ob die POI-Karte direkt zu deiner Position springt oder zunächst die allgemeine Kartenansicht zeigt.")) },
            confirmButton = { TextButton(onClick = { startMode = AppLocationStartMode.LOCATION }) { Text(tr("Meinen Standort verwenden")) } },
            dismissButton = { TextButton(onClick = { startMode = AppLocationStartMode.MAP }) { Text(tr("Ohne Standort starten")) } },
        )
    }
    when (dialog) {
        // Both values are saved and then read back from the preferences, so the screen uses
        // exactly what was stored.
        MapDialog.Layers -> LayersDialog(layers, trafficKey, onDismiss = { dialog = null }) { selection, key ->
            layerPreferences.saveSelection(selection)
            layerPreferences.saveTrafficApiKey(key)
            layers = layerPreferences.selection()
            trafficKey = layerPreferences.trafficApiKey()
            dialog = null
        }
        // The counts cover all loaded POIs, not just those left by the current filter; applying a
        // filter also closes the dialog.
        MapDialog.Filters -> FilterDialog(ui.filters, ui.categories, ui.pois, onDismiss = { dialog = null }) { filters ->
            state.value = state.value.copy(filters = filters)
            dialog = null
        }
        // Review and Report are drawn in the bottom panel, not as dialogs here.
        MapDialog.Review, MapDialog.Report, null -> Unit
    }
}

/**
 * Layers and Filters open as dialogs at the end of MapScreen; Review and Report take the place of
 * the details panel while a POI is selected.
 */
internal enum class MapDialog { Layers, Filters, Review, Report }

/** Opens the camera or the gallery; forForm collects the photo for the form instead of uploading it. */
internal class PhotoActions(val camera: (forForm: Boolean) -> Unit, val gallery: (forForm: Boolean) -> Unit)

/**
 * Checks the runtime permission at the moment of the call; nothing is cached.
 */
private fun hasPermission(context: Context, permission: String) =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/**
 * POI hits come first, subtitled with their category label and city joined by " · "; places
 * follow, titled by name or else label, with the label as subtitle.
 */
private fun searchResults(pois: List<Poi>, places: List<net.talsano.core.model.GeocodeFeature>): List<MapSearchResult> =
    pois.map { poi ->
        MapSearchResult(poi.name, listOfNotNull(poiCategoryLabel(poi.type), poi.city).joinToString(" · "), GeoPoint(poi.latitude, poi.longitude), poi)
    } + places.map { place ->
        val label = place.properties.label.orEmpty()
        // GeoJSON coordinates are ordered longitude, latitude, so index 1 is the latitude.
        MapSearchResult(place.properties.name ?: label, label, GeoPoint(place.geometry.coordinates[1], place.geometry.coordinates[0]))
    }

/** A MapView that follows the screen's lifecycle and is torn down when it leaves composition. */
@Composable
internal fun rememberLifecycleMapView(): MapView {
    val context = LocalContext.current
    // MapLibre.getInstance runs before the MapView is built, which the library needs; onCreate is
    // called at once with no saved state, and remember keeps the same view across recompositions.
    val mapView = remember { MapLibre.getInstance(context); MapView(context).apply { onCreate(null) } }
    val controller = remember(mapView) { MapViewLifecycleController(mapView) }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, controller) {
        // On every lifecycle event the controller is handed the owner's current state; the effect
        // is rebuilt when the lifecycle owner changes.
        val observer = LifecycleEventObserver { owner, _ -> controller.syncTo(owner.lifecycle.currentState) }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // Keyed only on the controller, so destroy runs once, when the view leaves composition.
    DisposableEffect(controller) { onDispose { controller.destroy() } }
    return mapView
}

/** POI markers, clusters with their counts and the user's position, above the raster layers. */
private fun addPoiLayers(style: Style) {
    // All three sources start as empty collections and are filled by the MapScreen effects once
    // style is set.
    listOf(POI_SOURCE, CLUSTER_SOURCE, USER_SOURCE).forEach { style.addSource(GeoJsonSource(it, featureCollection(emptyList()))) }
    // Layers draw in the order added: cluster circles, cluster counts, POI circles, POI glyphs,
    // then the user dot on top.
    style.addLayer(CircleLayer(CLUSTER_SOURCE, CLUSTER_SOURCE).withProperties(PropertyFactory.circleColor("#2E7D32"), PropertyFactory.circleRadius(16f)))
    // The count text comes from each cluster feature's "count" property.
    style.addLayer(SymbolLayer("$CLUSTER_SOURCE-count", CLUSTER_SOURCE).withProperties(PropertyFactory.textField(Expression.get("count"))))
    // Colour and glyph come from each marker's "color" and "glyph" properties.
    style.addLayer(CircleLayer(POI_SOURCE, POI_SOURCE).withProperties(PropertyFactory.circleColor(Expression.get("color")), PropertyFactory.circleRadius(11f)))
    style.addLayer(SymbolLayer("$POI_SOURCE-glyph", POI_SOURCE).withProperties(PropertyFactory.textField(Expression.get("glyph"))))
    style.addLayer(CircleLayer(USER_SOURCE, USER_SOURCE).withProperties(PropertyFactory.circleColor("#1565C0"), PropertyFactory.circleRadius(7f)))
}

/** A tap on a cluster zooms into it; a tap on a marker (within 24 dp) opens its POI. */
private fun mapClick(map: MapLibreMap, point: LatLng, state: androidx.compose.runtime.MutableState<MapUiState>, density: Float, open: (Poi) -> Unit): Boolean {
    // Reads the state at tap time and rebuilds the filtered list and display the same way the
    // screen does, at the current camera zoom, so the clusters checked here follow the drawn ones.
    val current = state.value
    val tap = map.projection.toScreenLocation(point)
    // Distances are in screen pixels between the tap and the projected point.
    fun distance(lat: Double, lng: Double) = map.projection.toScreenLocation(LatLng(lat, lng)).let { hypot(it.x - tap.x, it.y - tap.y) }
    val visible = current.pois.filter { current.filters.matches(it, current.categories) }
    val display = poiDisplayGeoJson(visible, current.categories, map.cameraPosition.zoom)
    // Clusters take priority over markers: the first cluster within 24 dp (66 px at density 2.75)
    // zooms in by two levels around it and consumes the tap.
    display.clusterPoints.firstOrNull { distance(it.latitude, it.longitude) <= 24 * density }?.let { cluster ->
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(cluster.latitude, cluster.longitude), map.cameraPosition.zoom + 2))
        return true
    }
    // Otherwise the nearest visible POI opens, but only if it is also within 24 dp; an empty list
    // gives null.
    val poi = visible.minByOrNull { distance(it.latitude, it.longitude) }?.takeIf { distance(it.latitude, it.longitude) <= 24 * density }
    poi?.let(open)
    // Returns whether the tap was handled; false leaves the click to the map's other handling.
    return poi != null
}
