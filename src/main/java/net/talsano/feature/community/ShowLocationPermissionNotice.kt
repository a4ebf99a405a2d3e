/*
 * Shows a snackbar with the same live-location-active text as showLiveActiveNotice, suspending
 * until it is dismissed.
 */
package net.talsano.feature.community

import androidx.compose.material3.SnackbarHostState

internal suspend fun showLocationPermissionNotice(
    snackbarHostState: SnackbarHostState,
) {
    snackbarHostState.showSnackbar("Live-Standort aktiv: Nur dein aktueller Punkt wird flüchtig übertragen – ohne Verlaufsspeicherung.")
}
