/*
 * Shows a snackbar saying live location is active and only the current point is sent briefly,
 * without storing a history.
 */
package net.talsano.feature.community

import androidx.compose.material3.SnackbarHostState

internal suspend fun showLiveActiveNotice(
    snackbarHostState: SnackbarHostState,
) {
    snackbarHostState.showSnackbar("Live-Standort aktiv: Nur dein aktueller Punkt wird flüchtig übertragen – ohne Verlaufsspeicherung.")
}
