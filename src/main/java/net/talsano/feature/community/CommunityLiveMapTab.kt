/*
 * Lists members' live positions and lets the user start, change and stop sharing their own.
 * Sharing is a flag persisted in CommunityLiveSharePreferences and mirrored into sharingActive.
 * While it is on, fused location updates feed CommunityLiveLocationRuntime, and a second effect
 * collects those positions and uploads them in a loop paced by the server's update interval. The
 * list is reloaded by polling at that interval and after each successful upload, and every
 * loadLiveMap and stopLiveShare call gets the same Mutex. The card at the top shows, in priority
 * order, the share form, the stop confirmation, the active status or the idle prompt.
 */
package net.talsano.feature.community

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import net.talsano.core.model.CommunityLiveLocationRequest
import net.talsano.core.network.TalsaNoApi
import net.talsano.core.ui.AppI18n
import net.talsano.core.ui.tr
import net.talsano.feature.map.LocationUpdatesCallback
import net.talsano.feature.map.LocationUpdatesNoOpDisposable
import net.talsano.feature.map.LocationUpdatesRemover

/**
 * Live riders of the community and the own, voluntary live point: while sharing, every new
 * position (and the same one again each update interval) is sent, which keeps the heartbeat fresh.
 */
@Composable
internal fun CommunityLiveMapTab(api: TalsaNoApi, snackbarHostState: SnackbarHostState, notice: MutableState<CommunityNotice?>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered once; its stored values seed sharingActive, visibility and locationName only when
    // the tab first composes.
    val sharePreferences = remember { CommunityLiveSharePreferences(context) }
    // One Mutex for the life of the tab, handed to the polling loop, the upload loop and
    // stopLiveShare.
    val mutex = remember { Mutex() }
    val state = remember { mutableStateOf(LiveMapUiState()) }
    // Seeded from stored state, so reopening the tab while sharing is recorded restarts location
    // updates and uploads without a new tap.
    val sharingActive = remember { mutableStateOf(sharePreferences.isLikelyActive()) }
    var shareForm by remember { mutableStateOf(false) }
    var confirmStop by remember { mutableStateOf(false) }
    // visibility and locationName are drafts for the form. They reach the preferences only through
    // startShare, and uploads read the preferences, not these drafts.
    var visibility by remember { mutableStateOf(sharePreferences.visibility()) }
    var locationName by remember { mutableStateOf(sharePreferences.locationName()) }
    // Null before any upload attempt, then the outcome of the latest one. Only false shows the
    // reconnecting line.
    val uploadSucceeded by CommunityLiveLocationRuntime.lastUploadSucceeded.collectAsState()
    // Saves the form's choices as active and flips the flag that starts both sharing effects
    // below. It then shows whichever notice the caller passed in.
    val startShare: (suspend (SnackbarHostState) -> Unit) -> Unit = { showNotice ->
        sharePreferences.save(true, visibility, locationName)
        sharingActive.value = true
        scope.launch { showNotice(snackbarHostState) }
    }
    // After the system dialog, a grant starts sharing with the permission notice. A denial only
    // sets a warning, and sharing stays off.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startShare(::showLocationPermissionNotice) else notice.value = CommunityNotice("Standortfreigabe erforderlich", CommunityNoticeKind.WARNING)
    }
    // A lambda, so the permission is checked at each use rather than once at composition.
    val hasPermission = { ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED }

    // Polls for as long as the tab is composed: one load at once, then one after each interval.
    // The interval is read again each round, so a new value from the server applies to the next
    // wait.
    LaunchedEffect(Unit) {
        loadLiveMap(mutex, api, sharePreferences, state, sharingActive, false)
        while (true) {
            // Seconds are converted to milliseconds, so an interval of 15 waits 15 000 ms.
            delay(state.value.liveMap.update_interval_seconds * 1000L)
            loadLiveMap(mutex, api, sharePreferences, state, sharingActive, true)
        }
    }
    val sharing = sharingActive.value
    // Positions from the fused location client feed the runtime while sharing.
    DisposableEffect(sharing) {
        // With sharing off or without fine-location permission, a no-op disposable is returned.
        // The effect is keyed only on sharing, so it does not rerun when permission changes while
        // the flag stays the same.
        if (!sharing || !hasPermission()) return@DisposableEffect LocationUpdatesNoOpDisposable()
        val client = LocationServices.getFusedLocationProviderClient(context)
        val callback = LocationUpdatesCallback { point, _ -> CommunityLiveLocationRuntime.updateLocation(point) }
        // Requests high-accuracy updates every 5 000 ms on the main looper. The
        // LocationUpdatesRemover built from the same client and callback is returned as the
        // effect's disposable.
        client.requestLocationUpdates(LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5_000L).build(), callback, Looper.getMainLooper())
        LocationUpdatesRemover(client, callback)
    }
    // collectLatest cancels the running upload loop whenever a new position arrives. The newest
    // point is therefore sent at once, and its wait starts over.
    LaunchedEffect(sharing) {
        if (!sharing) return@LaunchedEffect
        // Stopping sets the runtime location to null, and filterNotNull drops that value instead
        // of sending it.
        CommunityLiveLocationRuntime.location.filterNotNull().collectLatest { point ->
            while (true) {
                // Visibility and the location name come from the preferences each round. A share
                // changed through startShare therefore applies to the next upload without
                // restarting the loop, and a blank name is sent as null.
                val request = CommunityLiveLocationRequest(
                    point.lat,
                    point.lng,
                    visibility = sharePreferences.visibility(),
                    location_name = sharePreferences.locationName().ifBlank { null },
                )
                // Cancellation is rethrown so collectLatest and the effect can end the loop. Any
                // other exception counts as a failed upload, which is recorded for the status line
                // before the loop waits and retries.
                val sent = try {
                    api.updateCommunityLiveLocation(request).success
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    false
                }
                CommunityLiveLocationRuntime.updateUploadState(sent)
                // Only a successful upload refreshes the stored heartbeat and reloads the list.
                if (sent) {
                    sharePreferences.markHeartbeat()
                    loadLiveMap(mutex, api, sharePreferences, state, sharingActive, true)
                }
                delay(state.value.liveMap.update_interval_seconds * 1000L)
            }
        }
    }

    val current = state.value
    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    when {
                        // Branch order gives the share form priority, then the stop confirmation,
                        // so either can replace the active status while sharing continues.
                        shareForm -> {
                            Text(tr("Live-Standort freigeben"), fontWeight = FontWeight.Bold)
                            Text(tr("Wer darf dich sehen?"))
                            VisibilityChips(visibility) { visibility = it }
                            OutlinedTextField(locationName, { locationName = it }, label = { Text(tr("Optionaler Treffpunkt-Status")) }, singleLine = true)
                            Text(
                                tr("Nur dein aktueller Live-Punkt wird kurzzeitig verarbeitet – ohne dauerhaft gespeicherte Standort- oder Streckenhistorie. Beim Beenden wird er sofort und unwiderruflich gelöscht. Ohne Verbindung verfällt er spätestens nach zwei Minuten."),
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                TextButton(onClick = { shareForm = false }) { Text(tr("Abbrechen")) }
                                // Without permission, the launcher's result callback starts
                                // sharing instead, so startShare runs only once permission is
                                // granted.
                                Button(onClick = {
                                    shareForm = false
                                    if (hasPermission()) startShare(::showLiveActiveNotice) else permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                                }) { Text(tr("Standort freigeben")) }
                            }
                        }
                        confirmStop -> {
                            Text(tr("Live-Standort beenden?"), fontWeight = FontWeight.Bold)
                            Text(tr("Dein aktueller Live-Punkt wird sofort und unwiderruflich gelöscht. Eine Standort- oder Streckenhistorie wird nicht dauerhaft gespeichert. Ohne Verbindung verfällt der Punkt automatisch spätestens nach zwei Minuten."))
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                TextButton(onClick = { confirmStop = false }) { Text(tr("Abbrechen")) }
                                // Clearing the runtime location and upload state resets the status
                                // line. Turning sharingActive off ends both sharing effects while
                                // stopLiveShare still runs.
                                Button(onClick = {
                                    confirmStop = false
                                    // Local sharing ends at once; the server's point is then deleted by stopLiveShare.
                                    sharePreferences.clearActive()
                                    sharingActive.value = false
                                    CommunityLiveLocationRuntime.updateLocation(null)
                                    CommunityLiveLocationRuntime.updateUploadState(null)
                                    scope.launch { stopLiveShare(snackbarHostState, api, mutex, sharePreferences, state, sharingActive) }
                                }) { Text(tr("Beenden")) }
                            }
                        }
                        // Visibility is read from the saved preferences; any value other than
                        // public shows the friends text.
                        sharing -> {
                            Text(tr("Live-Standort ist aktiv"), fontWeight = FontWeight.Bold)
                            Text(
                                tr(
                                    if (sharePreferences.visibility() == "public") "Öffentlich sichtbar · keine Verlaufsspeicherung"
                                    else "Für Freunde sichtbar · keine Verlaufsspeicherung",
                                ),
                            )
                            if (uploadSucceeded == false) Text(tr("Verbindung wird wiederhergestellt …"), color = MaterialTheme.colorScheme.error)
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                OutlinedButton(onClick = { shareForm = true }) { Text(tr("Live-Freigabe ändern")) }
                                Button(onClick = { confirmStop = true }) { Text(tr("Freigabe beenden")) }
                            }
                        }
                        else -> {
                            Text(tr("Freiwillig, transparent und jederzeit beendbar."))
                            Button(onClick = { shareForm = true }) { Text(tr("Live-Standort freigeben")) }
                        }
                    }
                }
            }
        }
        // The loading and error lines sit above the list of locations rather than replacing it.
        if (current.loading) item { Text(tr("Live-Standorte werden geladen …")) }
        current.error?.let { item { Text(tr(it), color = MaterialTheme.colorScheme.error) } }
        // The own point comes first, followed by all other members. Entries flagged is_self are
        // dropped from the list so the own point does not appear twice.
        items(listOfNotNull(current.liveMap.own_location) + current.liveMap.locations.filterNot { it.is_self }) { location ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(tr("LIVE"), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                        // A missing user name falls back to a generic member label.
                        Text(tr(if (location.is_self) "Mein Standort" else location.user_name ?: "Mitglied"), fontWeight = FontWeight.Bold)
                    }
                    location.location_name?.let { Text(tr(it)) }
                    Text(
                        tr(
                            String.format(AppI18n.locale(), "%.5f, %.5f", location.latitude ?: 0.0, location.longitude ?: 0.0) +
                                " · " + relativeCommunityTime(location.updated_at),
                        ),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
