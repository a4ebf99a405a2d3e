/*
 * Tracks the device's default network, reduces it to one of three map states, and draws a badge
 * for a given state. rememberMapNetworkState reads the state once during composition. It then
 * registers a default-network callback, and every event from that callback posts a fresh read onto
 * the main thread. Because the result lives in Compose state, callers recompose when it changes.
 * The callback is removed on dispose only if registration succeeded. MapCacheStatusBadge keeps no
 * state of its own; it maps the state it is given to a label, icon, colour and spoken description.
 */
package net.talsano.core.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudDone
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.CloudQueue
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun rememberMapNetworkState(): MapNetworkState {
    val context = LocalContext.current.applicationContext
    // Keyed on the application context, so the manager is looked up once and reused across
    // recompositions.
    val connectivityManager = remember(context) {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }
    val networkState = remember(connectivityManager) {
        // The initial value is read synchronously, so the first frame already shows a state before
        // any callback fires.
        mutableStateOf(currentMapNetworkState(connectivityManager))
    }

    DisposableEffect(connectivityManager) {
        // Network callbacks arrive off the main thread, so every state write is routed through
        // this handler.
        val mainHandler = Handler(Looper.getMainLooper())
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                refreshNetworkState(mainHandler, connectivityManager, networkState)
            }

            override fun onLost(network: Network) {
                refreshNetworkState(mainHandler, connectivityManager, networkState)
            }

            // Needed because validation often arrives after onAvailable; this is what moves an
            // unvalidated CACHE network to ONLINE.
            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                refreshNetworkState(mainHandler, connectivityManager, networkState)
            }
        }
        // Any exception from registering is swallowed. In that case the state keeps the value from
        // the refresh below and never updates afterwards.
        val registered = runCatching {
            connectivityManager.registerDefaultNetworkCallback(callback)
        }.isSuccess
        // Re-reads after registering, to catch a change that happened between the initial read and
        // registration.
        refreshNetworkState(mainHandler, connectivityManager, networkState)

        onDispose {
            // Unregistering a callback that was never registered throws, so this flag guards the
            // call.
            if (registered) {
                runCatching { connectivityManager.unregisterNetworkCallback(callback) }
            }
        }
    }

    return networkState.value
}

private fun refreshNetworkState(
    mainHandler: Handler,
    connectivityManager: ConnectivityManager,
    networkState: MutableState<MapNetworkState>,
) {
    // The read runs when the post executes, not when the event fires. It also ignores the network
    // argument and always reports the current active network.
    mainHandler.post {
        networkState.value = currentMapNetworkState(connectivityManager)
    }
}

// Validated internet counts as online; unvalidated internet prefers the map cache.
private fun currentMapNetworkState(connectivityManager: ConnectivityManager): MapNetworkState {
    // Any exception during the lookup yields OFFLINE. For example, a captive-portal Wi-Fi has
    // INTERNET but not VALIDATED, so it maps to CACHE.
    return runCatching {
        val activeNetwork = connectivityManager.activeNetwork ?: return MapNetworkState.OFFLINE
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return MapNetworkState.OFFLINE
        when {
            !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) -> MapNetworkState.OFFLINE
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) -> MapNetworkState.ONLINE
            else -> MapNetworkState.CACHE
        }
    }.getOrDefault(MapNetworkState.OFFLINE)
}

@Composable
internal fun MapCacheStatusBadge(
    state: MapNetworkState,
    modifier: Modifier = Modifier,
) {
    val label = when (state) {
        MapNetworkState.ONLINE -> "ONLINE"
        MapNetworkState.CACHE -> "CACHE"
        MapNetworkState.OFFLINE -> "OFFLINE"
    }
    val icon = when (state) {
        MapNetworkState.ONLINE -> Icons.Outlined.CloudDone
        MapNetworkState.CACHE -> Icons.Outlined.CloudQueue
        MapNetworkState.OFFLINE -> Icons.Outlined.CloudOff
    }
    val statusColor = when (state) {
        MapNetworkState.ONLINE -> MaterialTheme.colorScheme.primary
        MapNetworkState.CACHE -> MaterialTheme.colorScheme.tertiary
        MapNetworkState.OFFLINE -> MaterialTheme.colorScheme.error
    }

    // The nearly opaque surface lets the map show faintly behind the badge. Icon and Text inherit
    // contentColor, so both take the status colour.
    Surface(
        modifier = modifier,
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f),
        contentColor = statusColor,
        shadowElevation = 6.dp,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = when (state) {
                    MapNetworkState.ONLINE -> "Internetverbindung verfügbar"
                    MapNetworkState.CACHE -> "Verbindung eingeschränkt, Karten-Cache wird bevorzugt"
                    MapNetworkState.OFFLINE -> "Keine Internetverbindung"
                },
                modifier = Modifier.size(16.dp),
            )
            Text(
                text = tr(label),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
