/*
 * Hosts guided navigation and ride recording inside the planner. NavigationHost holds the shared
 * Compose state and starts rides through NavigationStartAction and the location permission
 * launcher. It restores a saved guidance session and drives NavigationRecordingService with
 * intents. It also exchanges package-local broadcasts with the running guidance. While navigation
 * or a recording is active, NavigationRideScreen feeds location fixes through matchPointToRoute
 * and upcomingManeuver to show and speak the next maneuver, and it ends the ride on arrival;
 * otherwise content is shown. A completed recording leads to a save dialog and a card.
 */
package net.talsano.feature.planner

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import net.talsano.core.model.GeoPoint
import net.talsano.core.model.NavigationRecording
import net.talsano.core.model.PlannedRoute
import net.talsano.core.model.SavedRoute
import net.talsano.core.network.TalsaNoApi
import net.talsano.core.ui.HeadingCalibrationPreferences
import net.talsano.core.ui.NavigationDisplayMode
import net.talsano.core.ui.NavigationMapThemeMode
import net.talsano.core.ui.normalizeDegrees
import net.talsano.core.ui.tr

/**
 * These broadcast actions are sent with setPackage to this app. The receiver in
 * NavigationRideScreen registers for both of them.
 */
private const val GUIDANCE_NAVIGATION_STOPPED = "net.talsano.action.GUIDANCE_NAVIGATION_STOPPED"
private const val GUIDANCE_AUDIO_STATE_CHANGED = "net.talsano.action.GUIDANCE_AUDIO_STATE_CHANGED"
/**
 * Either permission is enough, because the initial check and the launcher result both use any.
 */
private val LOCATION_PERMISSIONS = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

/**
 * Owns the navigation and recording state of the planner. While navigation runs it shows the
 * navigation screen; otherwise it shows [content], handing it the start actions.
 */
@Composable
internal fun NavigationHost(
    api: TalsaNoApi,
    selectedRoute: PlannedRoute?,
    navigationRoute: SavedRoute?,
    onNavigationRouteConsumed: () -> Unit,
    openNavigationRequest: Int,
    navigationMapThemeMode: NavigationMapThemeMode,
    navigationDisplayMode: NavigationDisplayMode,
    content: @Composable (onStartNavigation: () -> Unit, onStartRecording: () -> Unit) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember without keys runs initialize once while the host stays in composition. It is called
    // with the application context.
    remember { NavigationRecordingRepository.initialize(context.applicationContext) }
    val recordingState = NavigationRecordingRepository.state.collectAsState()
    val recording = recordingState.value
    // This is the route navigation runs on. It is kept apart from selectedRoute so that a saved
    // route or a recovered session can set it.
    val activeNavigationRoute = remember { mutableStateOf<PlannedRoute?>(null) }
    val notice = remember { mutableStateOf<PlannerMessage?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val navigationExperience = remember { mutableStateOf(NavigationExperience.GUIDANCE) }
    val saveName = remember { mutableStateOf("") }
    val bottomPanelExpanded = remember { mutableStateOf(false) }
    val showSaveDialog = remember { mutableStateOf(false) }
    val savingRecording = remember { mutableStateOf(false) }
    val serverRecordings = remember { mutableStateOf<List<NavigationRecording>>(emptyList()) }
    val conversionTarget = remember { mutableStateOf<NavigationRecording?>(null) }
    val navigationElevationSelection = remember { mutableStateOf<ElevationSelection?>(null) }
    val navigationWasAborted = remember { mutableStateOf(false) }
    val audioEnabled = remember { mutableStateOf(true) }
    val locationPermissionGranted = remember {
        mutableStateOf(LOCATION_PERMISSIONS.any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED })
    }
    val navigationStarted = remember { mutableStateOf(false) }
    val pendingRecordingStart = remember { mutableStateOf(false) }
    val pendingNavigationStart = remember { mutableStateOf(false) }
    // The launcher result is the only place where the granted flag changes after the initial
    // check.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        locationPermissionGranted.value = result.values.any { it }
        if (locationPermissionGranted.value) {
            // Only the permission notice is removed here; other notices stay.
            if (notice.value?.text == "Standortfreigabe erforderlich") notice.value = null
        } else {
            // A refusal cancels any start that was waiting for the permission, so it cannot fire
            // on a later grant.
            pendingNavigationStart.value = false
            pendingRecordingStart.value = false
            notice.value = PlannerMessage("Standortfreigabe erforderlich", PlannerMessageTone.WARNING)
        }
    }
    // This is built once and receives the state holders themselves, not their values, so it reads
    // and writes the current state whenever it is invoked.
    val startNavigation = remember {
        NavigationStartAction(
            context, activeNavigationRoute, notice, navigationExperience, saveName, bottomPanelExpanded, showSaveDialog,
            navigationElevationSelection, navigationWasAborted, permissionLauncher, locationPermissionGranted,
            navigationStarted, pendingRecordingStart, pendingNavigationStart,
        )
    }
    // A granted permission carries out the start that waited for it; a navigation start then asks
    // for its recording, which lands here again.
    LaunchedEffect(locationPermissionGranted.value, pendingRecordingStart.value) {
        // Nothing runs without permission; the effect is keyed on the grant, so it runs again once
        // the grant arrives.
        if (!locationPermissionGranted.value) return@LaunchedEffect
        // A pending navigation start is handled before a pending recording start. The recording
        // start waits for a later run of this effect, which is keyed on pendingRecordingStart.
        if (pendingNavigationStart.value) {
            startNavigation()
        } else if (pendingRecordingStart.value) {
            // The flag is cleared before starting the service, so a rerun of this effect does not
            // send a second start.
            pendingRecordingStart.value = false
            val ride = navigationStarted.value
            // The label and profile are sent only for a navigation ride; a plain recording passes
            // nulls and ride false.
            val route = if (ride) activeNavigationRoute.value else null
            ContextCompat.startForegroundService(
                context,
                recordingIntent(context, NavigationRecordingService.ACTION_START)
                    .putExtra(NavigationRecordingService.EXTRA_ROUTE_LABEL, route?.label)
                    .putExtra(NavigationRecordingService.EXTRA_ROUTE_PROFILE, route?.profile)
                    .putExtra(NavigationRecordingService.EXTRA_NAVIGATION_RIDE, ride),
            )
        }
    }
    // The planner opening, or a request to open the active navigation, brings back a saved session.
    LaunchedEffect(openNavigationRequest) {
        // A navigation that is already running is not replaced by the saved session.
        if (navigationStarted.value) return@LaunchedEffect
        // When no session was saved, the host stays on the planner content.
        val recovery = NavigationGuidanceSession.loadRecovery(context) ?: return@LaunchedEffect
        activeNavigationRoute.value = recovery.route
        audioEnabled.value = recovery.audioEnabled
        saveName.value = recovery.route.label
        // A restored session always reopens in guidance mode with the audio setting it had.
        navigationExperience.value = NavigationExperience.GUIDANCE
        navigationStarted.value = true
        notice.value = PlannerMessage("Route und Fortschritt wurden lokal wiederhergestellt.", PlannerMessageTone.INFO)
    }
    // Keyed on navigationRoute, this effect runs for each new saved route the caller hands in.
    LaunchedEffect(navigationRoute) {
        val saved = navigationRoute ?: return@LaunchedEffect
        // A route that cannot be converted becomes null here instead of throwing out of the
        // effect.
        val planned = runCatching { savedRouteToPlannedRoute(saved) }.getOrNull()
        // The route is reported as consumed before the result is checked. That happens whether or
        // not the conversion worked.
        onNavigationRouteConsumed()
        if (planned == null) {
            notice.value = PlannerMessage("Die Tour konnte nicht für die Navigation geöffnet werden.", PlannerMessageTone.ERROR)
            return@LaunchedEffect
        }
        activeNavigationRoute.value = planned
        startNavigation()
    }
    // The save dialog opens when a running recording ends, whether from this screen or from the
    // service's notification.
    var lastPhase by remember { mutableStateOf(recording.phase) }
    // lastPhase starts as the phase seen at first composition. A recording that is already
    // COMPLETED then does not reopen the dialog; only a change into COMPLETED does.
    LaunchedEffect(recording.phase) {
        // A recording that already has a server id is not offered for saving again.
        if (recording.phase == RecordingPhase.COMPLETED && lastPhase != RecordingPhase.COMPLETED && recording.savedServerId == null) {
            // The name is taken from the recording's own name, then the source route label, then
            // any current text, then a default.
            saveName.value = recording.name ?: recording.sourceRouteLabel ?: saveName.value.ifBlank { tr("Deine Fahrt mit talsaNo") }
            error.value = null
            showSaveDialog.value = true
        }
        // lastPhase is updated after the check, so the next phase change compares against this
        // one.
        lastPhase = recording.phase
    }
    // The flag is true on arrival and false when the user ends the ride. Either way the saved
    // session is cleared and the stop is broadcast.
    val finishNavigation: (Boolean) -> Unit = { arrived ->
        NavigationGuidanceSession.clear(context)
        context.sendBroadcast(
            Intent(GUIDANCE_NAVIGATION_STOPPED).setPackage(context.packageName)
                .putExtra("net.talsano.extra.GUIDANCE_NAVIGATION_ARRIVED", arrived),
        )
        if (arrived) notice.value = PlannerMessage("Ziel erreicht.", PlannerMessageTone.SUCCESS)
        if (recordingState.value.phase == RecordingPhase.RECORDING || recordingState.value.phase == RecordingPhase.PAUSED) {
            // A recording is stopped only while it is recording or paused. Stopping it later leads
            // to the COMPLETED phase and so to the save dialog.
            context.startService(recordingIntent(context, NavigationRecordingService.ACTION_STOP))
        }
    }

    Column(Modifier.fillMaxSize()) {
        notice.value?.let { message ->
            Text(
                tr(message.text),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = if (message.tone >= PlannerMessageTone.WARNING) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
            )
        }
        // The card stays hidden while the save dialog is open, so the two are never shown
        // together.
        if (recording.phase == RecordingPhase.COMPLETED && !showSaveDialog.value) {
            CompletedRideCard(
                recording = recording,
                error = error.value,
                convertible = recording.savedServerId != null && !recording.navigationRide &&
                    serverRecordings.value.any { it.id == recording.savedServerId && it.route_id == null },
                onSave = { error.value = null; showSaveDialog.value = true },
                onConvert = {
                    val target = serverRecordings.value.firstOrNull { it.id == recording.savedServerId } ?: return@CompletedRideCard
                    conversionTarget.value = target
                    scope.launch {
                        // convertRecordingToRoute is given the state holders and the trimmed save
                        // name. The saved tour is created as private.
                        convertRecordingToRoute(
                            api, target, saveName.value.trim(), "private", activeNavigationRoute.value,
                            error, serverRecordings, conversionTarget, notice,
                        )
                    }
                },
                onShare = ShareRideStoryAction(scope, recordingState, context),
                onClose = { NavigationRecordingRepository.clear(context.applicationContext) },
            )
        }
        Box(Modifier.weight(1f)) {
            val recordingActive = recording.phase == RecordingPhase.RECORDING || recording.phase == RecordingPhase.PAUSED
            // The ride screen also appears for a recording without navigation; guidance is null
            // then.
            if (navigationStarted.value || recordingActive) {
                NavigationRideScreen(
                    guidance = remember(navigationStarted.value, activeNavigationRoute.value) {
                        // The session is reloaded whenever navigation starts or the active route
                        // changes, and guidance is null while navigation is off.
                        if (navigationStarted.value) NavigationGuidanceSession.load(context) else null
                    },
                    recording = recording,
                    experience = navigationExperience.value,
                    navigationMapThemeMode = navigationMapThemeMode,
                    navigationDisplayMode = navigationDisplayMode,
                    audioEnabled = audioEnabled,
                    navigationStarted = navigationStarted,
                    navigationWasAborted = navigationWasAborted,
                    bottomPanelExpanded = bottomPanelExpanded,
                    locationPermissionGranted = locationPermissionGranted.value,
                    onFinish = finishNavigation,
                )
            } else {
                content(
                    {
                        // The route is taken from selectedRoute at click time, not when the host
                        // was composed.
                        activeNavigationRoute.value = selectedRoute
                        startNavigation()
                    },
                    {
                        // Recording only sets the pending flag. The permission effect above then
                        // starts the service, right away when permission is already granted, or
                        // after the launcher returns a grant.
                        navigationExperience.value = NavigationExperience.RECORDING
                        pendingRecordingStart.value = true
                        if (!locationPermissionGranted.value) permissionLauncher.launch(LOCATION_PERMISSIONS)
                    },
                )
            }
        }
    }

    if (showSaveDialog.value) {
        // The dismiss callback is empty, so tapping outside does not close the dialog. One of
        // save, keep local or discard has to be chosen.
        AlertDialog(
            onDismissRequest = {},
            title = { Text(tr("Aufzeichnung speichern")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(tr("Die Fahrt ist lokal gesichert und kann jetzt gespeichert werden."))
                    OutlinedTextField(
                        value = saveName.value,
                        onValueChange = { saveName.value = it },
                        label = { Text(tr("Name der Aufzeichnung")) },
                    )
                    error.value?.let { Text(tr(it), color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                Button(
                    enabled = !savingRecording.value && saveName.value.isNotBlank(),
                    onClick = {
                        savingRecording.value = true
                        error.value = null
                        scope.launch {
                            // The helper is given the state holders it needs to report errors,
                            // update the recording list and close the dialog.
                            saveNavigationRecording(
                                api, context, recordingState, saveName, error, serverRecordings, notice, showSaveDialog, savingRecording,
                            )
                        }
                    },
                ) { Text(tr("Speichern")) }
            },
            dismissButton = {
                Row {
                    // Keeping the recording local stores the typed name with it and closes the
                    // dialog without an upload.
                    TextButton(onClick = {
                        NavigationRecordingRepository.keepLocal(context.applicationContext, saveName.value)
                        showSaveDialog.value = false
                    }) { Text(tr("Lokal behalten")) }
                    // Discarding clears the recording from the repository, so the completed card
                    // disappears as well.
                    TextButton(onClick = {
                        NavigationRecordingRepository.clear(context.applicationContext)
                        showSaveDialog.value = false
                    }) { Text(tr("Verwerfen")) }
                }
            },
        )
    }
}

@Composable
private fun CompletedRideCard(
    recording: NavigationRecordingSnapshot,
    error: String?,
    convertible: Boolean,
    onSave: () -> Unit,
    onConvert: () -> Unit,
    onShare: () -> Unit,
    onClose: () -> Unit,
) {
    Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Column(Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(tr("Aufzeichnung beendet"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text("${formatRecordingDistance(recording.distanceMeters)} · ${formatRecordingDuration(recording.movingDurationSec)}")
            error?.let { Text(tr(it), color = MaterialTheme.colorScheme.error) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Saving is offered only while the recording has no server id; sharing is always
                // offered.
                if (recording.savedServerId == null) Button(onClick = onSave) { Text(tr("Aufzeichnung speichern")) }
                if (convertible) Button(onClick = onConvert) { Text(tr("Als Tour speichern")) }
                OutlinedButton(onClick = onShare) { Text(tr("Story teilen")) }
            }
            // For an unsaved recording the button reads discard, otherwise close; both clear the
            // repository through onClose.
            TextButton(onClick = onClose) { Text(tr(if (recording.savedServerId == null) "Verwerfen" else "Schließen")) }
        }
    }
}

/**
 * The ride screen: with a guidance route the upcoming maneuver from live positions, spoken and
 * kept on screen per [navigationDisplayMode]; always the recording with pause and resume.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun NavigationRideScreen(
    guidance: GuidanceRoute?,
    recording: NavigationRecordingSnapshot,
    experience: NavigationExperience,
    navigationMapThemeMode: NavigationMapThemeMode,
    navigationDisplayMode: NavigationDisplayMode,
    audioEnabled: MutableState<Boolean>,
    navigationStarted: MutableState<Boolean>,
    navigationWasAborted: MutableState<Boolean>,
    bottomPanelExpanded: MutableState<Boolean>,
    locationPermissionGranted: Boolean,
    onFinish: (arrived: Boolean) -> Unit,
) {
    val context = LocalContext.current
    // The voice is created once for the lifetime of this screen in composition. Both effects below
    // are keyed on it.
    val voice = remember { NavigationVoice(context) }
    DisposableEffect(voice) { NavigationVoiceDisposable(voice) }
    DisposableEffect(voice) {
        val receiver = NavigationGuidanceReceiver(voice, audioEnabled, navigationStarted, navigationWasAborted, bottomPanelExpanded)
        val filter = IntentFilter(GUIDANCE_NAVIGATION_STOPPED).apply { addAction(GUIDANCE_AUDIO_STATE_CHANGED) }
        // The receiver is registered as not exported. Only broadcasts from inside the app reach
        // it, matching the setPackage sends.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        NavigationReceiverDisposable(this, context, receiver)
    }
    // Cumulative distances are recomputed only when the guidance route changes; without guidance
    // the list is empty.
    val cumulative = remember(guidance) { guidance?.let { routeCumulativeDistances(it.geometry) }.orEmpty() }
    var progress by remember(guidance) {
        // Progress starts from the saved session's progress, so a restored ride resumes where it
        // stopped; otherwise it starts at 0.
        mutableDoubleStateOf(guidance?.let { NavigationGuidanceSession.loadRecovery(context)?.progressMeters } ?: 0.0)
    }
    var match by remember(guidance) { mutableStateOf<RouteMatch?>(null) }
    var location by remember { mutableStateOf<NavigationMapLocation?>(null) }
    var gpsAvailable by remember { mutableStateOf(true) }
    // rememberUpdatedState lets the location callback, which is registered once per effect, always
    // call the latest lambda. Re-registering on every recomposition is therefore not needed.
    val onAvailability = rememberUpdatedState<(Boolean) -> Unit> { gpsAvailable = it }
    val onLocation = rememberUpdatedState<(Location) -> Unit> { fix ->
        val point = GeoPoint(fix.latitude, fix.longitude)
        // A fix without accuracy stores null rather than a 0 m radius.
        location = NavigationMapLocation(point, fix.bearing, if (fix.hasAccuracy()) fix.accuracy else null)
        val matched = guidance?.let { matchPointToRoute(it.geometry, cumulative, point) }
        // Progress moves only when the fix matched the route. Saving it to the session is wrapped
        // in runCatching, so a failing write does not interrupt guidance.
        if (matched != null) {
            match = matched
            progress = matched.progressMeters
            runCatching { NavigationGuidanceSession.updateProgress(context, matched.progressMeters, true, fix) }
        }
    }
    DisposableEffect(guidance, locationPermissionGranted) {
        // Without guidance or permission no updates are requested. The effect is keyed on both, so
        // it starts once they are present.
        if (guidance == null || !locationPermissionGranted) return@DisposableEffect LiveNavigationNoopDisposable()
        val fusedLocation = LocationServices.getFusedLocationProviderClient(context)
        val callback = LiveNavigationLocationCallback(onAvailability, onLocation)
        // Fixes are requested at high accuracy every second and never faster than every 500 ms.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1_000L).setMinUpdateIntervalMillis(500L).build()
        // A failing request is swallowed. No fixes then arrive, and the status keeps showing the
        // search text.
        runCatching { fusedLocation.requestLocationUpdates(request, callback, Looper.getMainLooper()) }
        LiveNavigationLocationDisposable(this, fusedLocation, callback)
    }
    val headingReading = remember { mutableStateOf<DeviceHeadingReading?>(null) }
    val headingOffset = remember { HeadingCalibrationPreferences(context).offsetDegrees() }
    DisposableEffect(Unit) {
        // A device without a sensor manager or without a rotation vector sensor gets a no-op
        // result, and the heading then comes only from GPS.
        val sensorManager = context.getSystemService(SensorManager::class.java) ?: return@DisposableEffect DeviceBearingNoopDisposable
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) ?: return@DisposableEffect DeviceBearingNoRotationSensorDisposable
        val listener = DeviceBearingListener(context, Ref.IntRef(), headingReading, FloatArray(9), FloatArray(9), FloatArray(3))
        sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
        DeviceBearingListenerDisposable(sensorManager, listener)
    }

    // The maneuver is recomputed on every recomposition from the current progress.
    val maneuver = guidance?.let { upcomingManeuver(it.steps, cumulative, progress) }
    // Beyond 40 m from the route the rider counts as off route. Before the first match the
    // distance is taken as 0.
    val offRoute = (match?.distanceToRouteMeters ?: 0.0) > 40.0
    val remaining = ((cumulative.lastOrNull() ?: 0.0) - progress).coerceAtLeast(0.0)
    val announcement = maneuver?.let { "${tr("In")} ${formatRecordingDistance(it.distanceMeters)}: ${it.indexedStep.step.instruction}" }
    // The key changes when the next step changes or when the distance first drops to 60 m or
    // below, so each maneuver is spoken up to twice. For example, step 4 at 250 m gives "4-false"
    // and at 55 m gives "4-true".
    val announceKey = maneuver?.let { "${it.indexedStep.index}-${it.distanceMeters <= 60.0}" }
    // The match flag is also a key, so the first matched fix announces the maneuver that is
    // pending at that moment.
    LaunchedEffect(announceKey, match != null) {
        if (match != null && announcement != null && audioEnabled.value) voice.speak(announcement, "maneuver-$announceKey")
    }
    // The key is a single boolean, so the effect runs when it turns true. That happens once the
    // rider is matched, on the route and within 25 m of the end.
    LaunchedEffect(match != null && !offRoute && remaining <= 25.0) {
        if (match != null && !offRoute && remaining <= 25.0) onFinish(true)
    }
    val view = LocalView.current
    val maneuverNear = maneuver != null && maneuver.distanceMeters <= 300.0
    DisposableEffect(navigationDisplayMode, maneuverNear, guidance) {
        // The old flag is saved so that KeepScreenOnDisposable can get it back on disposal or on a
        // key change.
        val previous = view.keepScreenOn
        view.keepScreenOn = when {
            guidance == null -> previous
            navigationDisplayMode == NavigationDisplayMode.ALWAYS_ON -> true
            // In maneuver mode the screen stays on only while the next maneuver is within 300 m.
            navigationDisplayMode == NavigationDisplayMode.MANEUVER -> maneuverNear
            else -> previous
        }
        KeepScreenOnDisposable(view, previous)
    }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (guidance != null && experience == NavigationExperience.GUIDANCE) {
            Text(guidance.label, style = MaterialTheme.typography.titleMedium)
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (maneuver != null) {
                        Text(maneuver.indexedStep.step.instruction, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                        Text(formatRecordingDistance(maneuver.distanceMeters), style = MaterialTheme.typography.titleLarge)
                        maneuver.indexedStep.step.name?.let { Text(it) }
                    }
                    Text(
                        tr(
                            when {
                                // GPS loss is shown first, then a missing match, then being off
                                // route.
                                !gpsAvailable -> "GPS-Signal verloren"
                                match == null -> "Standort wird gesucht …"
                                offRoute -> "Zur grünen Route zurückkehren"
                                else -> "Route wird verfolgt"
                            },
                        ),
                        color = if (offRoute || !gpsAvailable) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                    )
                }
            }
            FlowRow {
                // This button does not write audioEnabled. It saves the setting and broadcasts it,
                // and the receiver registered above, which holds audioEnabled, gets that action.
                TextButton(onClick = {
                    val enabled = !audioEnabled.value
                    NavigationGuidanceSession.setAudioEnabled(context, enabled)
                    context.sendBroadcast(
                        Intent(GUIDANCE_AUDIO_STATE_CHANGED).setPackage(context.packageName)
                            .putExtra("net.talsano.extra.GUIDANCE_AUDIO_ENABLED", enabled),
                    )
                }) {
                    NavigationControl(if (audioEnabled.value) R.drawable.ic_nav_audio_on else R.drawable.ic_nav_audio_off, if (audioEnabled.value) "Ton aus" else "Ton an")
                }
                // Repeating speaks the current text under its own id, whether or not audio is
                // turned on.
                TextButton(onClick = { announcement?.let { voice.speak(it, "repeat") } }) { NavigationControl(R.drawable.ic_nav_repeat, "Wiederholen") }
                // Ending by hand passes false, which clears the session and stops a running
                // recording without the arrival notice.
                TextButton(onClick = { onFinish(false) }) { NavigationControl(R.drawable.ic_nav_stop, "Beenden") }
                TextButton(onClick = { bottomPanelExpanded.value = !bottomPanelExpanded.value }) {
                    Text(tr(if (bottomPanelExpanded.value) "Navigationsdetails schließen" else "Navigationsdetails"))
                }
            }
            if (bottomPanelExpanded.value) {
                // Location bearing reads 0 when a fix has no bearing, so 0 falls back to the
                // compass heading. The calibration offset is added to that heading and the sum is
                // normalized.
                val heading = location?.bearing?.takeIf { it != 0f }
                    ?: headingReading.value?.let { normalizeDegrees(it.bearing + headingOffset) }
                Text("${tr("Ziel")}: ${formatRecordingDistance(remaining)}")
                heading?.let { Text("${tr("Fahrtrichtung")}: ${it.roundToInt()}°") }
            }
        }
        // The recording card is shown while recording or paused, both with and without guidance.
        if (recording.phase == RecordingPhase.RECORDING || recording.phase == RecordingPhase.PAUSED) Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    tr(if (recording.phase == RecordingPhase.PAUSED) "Aufzeichnung pausiert" else "Tour wird aufgezeichnet"),
                    fontWeight = FontWeight.Bold,
                )
                Text("${formatRecordingDistance(recording.distanceMeters)} · ${formatRecordingDuration(recording.movingDurationSec)}")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    val paused = recording.phase == RecordingPhase.PAUSED
                    Button(onClick = {
                        val action = if (paused) NavigationRecordingService.ACTION_RESUME else NavigationRecordingService.ACTION_PAUSE
                        context.startService(recordingIntent(context, action))
                    }) { Text(tr(if (paused) "Fortsetzen" else "Pause")) }
                    // During guidance the recording is stopped through the ride's end button
                    // instead, which calls onFinish.
                    if (guidance == null) {
                        OutlinedButton(onClick = { context.startService(recordingIntent(context, NavigationRecordingService.ACTION_STOP)) }) {
                            Text(tr("Beenden"))
                        }
                    }
                }
            }
        }
        if (guidance != null && experience == NavigationExperience.GUIDANCE) {
            // The map takes the remaining height below the cards.
            NavigationMap(guidance, location, navigationMapThemeMode, Modifier.fillMaxWidth().weight(1f))
        }
    }
}

/** A ride control: its placeholder icon in its own colours (untinted) and its word. */
@Composable
private fun NavigationControl(icon: Int, label: String) {
    // An Unspecified tint keeps the icon's own colours. The description is null because the label
    // text follows it.
    Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(24.dp), tint = Color.Unspecified)
    Text(tr(label), modifier = Modifier.padding(start = 4.dp))
}

/**
 * The intent is explicit for the recording service and carries only the action.
 */
private fun recordingIntent(context: Context, action: String): Intent =
    Intent(context, NavigationRecordingService::class.java).setAction(action)
