package net.talsano.app.v2

import android.app.Activity
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import net.talsano.core.network.BetaDiagnostics

// Nimmt vor dem Oeffnen des Feedback-Formulars ein Bild des Fensters auf.
// Kommt kein Bild zustande, bleibt der Screenshot null.
internal suspend fun captureBetaScreenshot(
    activity: Activity?,
    betaFeedbackScreenshot: MutableState<Bitmap?>,
    showBetaFeedback: MutableState<Boolean>,
    capturingBetaFeedback: MutableState<Boolean>,
) {
    try {
        // Recycling frees the previous bitmap's pixels before it is replaced.
        betaFeedbackScreenshot.value?.recycle()
        // Without an activity or window the screenshot becomes null.
        betaFeedbackScreenshot.value = activity?.window?.captureWindowBitmap()
    } catch (throwable: Throwable) {
        BetaDiagnostics.event("FEEDBACK", "screenshot capture failed ${throwable.javaClass.simpleName}")
        betaFeedbackScreenshot.value = null
    } finally {
        // The form opens and the capture flag clears even when capture fails.
        showBetaFeedback.value = true
        capturingBetaFeedback.value = false
    }
}
