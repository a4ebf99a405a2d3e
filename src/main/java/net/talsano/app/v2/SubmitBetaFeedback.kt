/*
 * Converts the bitmap into a JPEG multipart part only when attaching is requested, posts it with
 * the fields from betaIssueFields, and writes the outcome into state holders the caller owns.
 * Throwables from encoding or the request are caught by runCatching and end in the failure branch
 * instead of propagating.
 */
package net.talsano.app.v2

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.talsano.core.network.BetaDiagnostics
import net.talsano.core.network.TalsaNoApi
import net.talsano.core.network.toApiFailure
import net.talsano.core.ui.MapNetworkState
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

// Sendet das Beta-Feedback samt optionalem Screenshot und setzt danach Ticket-ID bzw. Fehlermeldung.
internal suspend fun submitBetaFeedback(
    bitmap: Bitmap?,
    api: TalsaNoApi,
    currentSection: String,
    networkState: MapNetworkState,
    technicalLog: String,
    attachScreenshot: MutableState<Boolean>,
    issueType: MutableState<BetaIssueType>,
    summary: MutableState<String>,
    details: MutableState<String>,
    sentTicketId: MutableState<Long?>,
    error: MutableState<String?>,
    sending: MutableState<Boolean>,
) {
    runCatching {
        val screenshotPart =
            if (attachScreenshot.value && bitmap != null) {
                // Encoding runs on Dispatchers.Default, which keeps the conversion off the
                // caller's dispatcher.
                val bytes = withContext(Dispatchers.Default) { bitmap.toReportJpeg() }
                MultipartBody.Part.createFormData(
                    "screenshot",
                    "talsano-beta-screenshot.jpg",
                    bytes.toRequestBody("image/jpeg".toMediaType()),
                )
            } else {
                // With attachScreenshot false or no bitmap, the request carries no screenshot
                // part.
                null
            }
        api.submitBetaIssue(
            betaIssueFields(
                issueType.value,
                summary.value,
                details.value,
                currentSection,
                networkState,
                technicalLog,
            ),
            screenshotPart,
        )
    }.onSuccess { envelope ->
        val result = envelope.data
        // A call that returns without throwing can still report failure, so a ticket ID is stored
        // only when success is true and data is non-null.
        if (envelope.success && result != null) {
            BetaDiagnostics.event("FEEDBACK", "beta issue sent ticket=${result.id}")
            sentTicketId.value = result.id
        } else {
            error.value = envelope.message ?: "Feedback konnte nicht gesendet werden."
        }
    }.onFailure { throwable ->
        BetaDiagnostics.event("FEEDBACK", "beta issue failed ${throwable.javaClass.simpleName}")
        // The fallback text goes to toApiFailure, and the message it returns becomes the error
        // value.
        error.value = throwable.toApiFailure("Feedback konnte nicht gesendet werden.").message
    }
    // This runs after either branch, so the sending flag does not stay set.
    sending.value = false
}
