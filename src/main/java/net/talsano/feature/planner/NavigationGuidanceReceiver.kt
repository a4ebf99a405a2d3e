/*
 * Listens for guidance broadcasts and copies them into shared Compose state. A navigation-stopped
 * broadcast ends navigation and marks it aborted unless the arrived extra is true; it also expands
 * the bottom panel, turns audio back on and stops the voice. An audio-state broadcast copies the
 * enabled flag, which defaults to true when the extra is missing, and stops the voice when audio
 * is turned off. Other actions and a null intent change nothing.
 */
package net.talsano.feature.planner

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState

class NavigationGuidanceReceiver internal constructor(
    private val voice: NavigationVoice,
    private val audioEnabled: MutableState<Boolean>,
    private val navigationStarted: MutableState<Boolean>,
    private val navigationWasAborted: MutableState<Boolean>,
    private val bottomPanelExpanded: MutableState<Boolean>,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            "net.talsano.action.GUIDANCE_NAVIGATION_STOPPED" -> {
                navigationStarted.value = false
                // Stopping without arriving counts as an abort.
                navigationWasAborted.value = !intent.getBooleanExtra(
                    "net.talsano.extra.GUIDANCE_NAVIGATION_ARRIVED",
                    false,
                )
                bottomPanelExpanded.value = true
                audioEnabled.value = true
                voice.stop()
            }
            "net.talsano.action.GUIDANCE_AUDIO_STATE_CHANGED" ->
                intent.getBooleanExtra(
                    "net.talsano.extra.GUIDANCE_AUDIO_ENABLED",
                    true,
                ).also {
                    audioEnabled.value = it
                    if (!it) voice.stop()
                }
        }
    }
}
