/*
 * Lets a beta tester report a problem with a picture of the screen attached. The button first runs
 * captureBetaScreenshot, which stores the bitmap in state owned here and then sets the flag that
 * shows the form. The form reads that same screenshot state and collects an issue type, a summary
 * and details. On confirm it hands everything, plus the result of BetaDiagnostics.snapshot(), to
 * submitBetaFeedback in a coroutine. The state holders are passed by reference, so the suspend
 * helpers can write the screenshot, the sent ticket id, the error and the sending flag back into
 * the dialog.
 */
package net.talsano.app.v2

import android.app.Activity
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import net.talsano.core.network.BetaDiagnostics
import net.talsano.core.network.TalsaNoApi
import net.talsano.core.ui.rememberMapNetworkState
import net.talsano.core.ui.tr

// The beta build's feedback button: captures the window, then opens the report form.
@Composable
internal fun BetaFeedbackButton(api: TalsaNoApi, currentSection: String) {
    // The safe cast yields null when the context is not an Activity; captureBetaScreenshot then
    // stores a null screenshot and still opens the form.
    val activity = LocalContext.current as? Activity
    val scope = rememberCoroutineScope()
    // Owned by the button and shared with the form, so the captured bitmap outlives the form. The
    // next capture recycles it before replacing it.
    val screenshot = remember { mutableStateOf<Bitmap?>(null) }
    val showForm = remember { mutableStateOf(false) }
    // Set on the tap and cleared in captureBetaScreenshot's finally block, so the button stays
    // disabled while a capture runs, whether the capture succeeds or fails.
    val capturing = remember { mutableStateOf(false) }
    TextButton(
        enabled = !capturing.value,
        onClick = {
            capturing.value = true
            scope.launch { captureBetaScreenshot(activity, screenshot, showForm, capturing) }
        },
    ) { Text(tr("Beta-Feedback")) }
    // The form appears only after the capture step has set showForm. Dismissing just hides it and
    // leaves the last screenshot in place for the next capture to recycle.
    if (showForm.value) {
        BetaFeedbackForm(api, currentSection, screenshot, onDismiss = { showForm.value = false })
    }
}

/**
 * All input lives in state remembered inside this composable, so closing the form drops it and
 * reopening starts with empty fields. The screenshot is the exception, because it comes from the
 * button.
 */
@Composable
private fun BetaFeedbackForm(
    api: TalsaNoApi,
    currentSection: String,
    screenshot: MutableState<Bitmap?>,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val networkState = rememberMapNetworkState()
    val issueType = remember { mutableStateOf(BetaIssueType.BUG) }
    val summary = remember { mutableStateOf("") }
    val details = remember { mutableStateOf("") }
    // Evaluated once, when the form enters composition, so attaching defaults to on exactly when a
    // screenshot already exists.
    val attachScreenshot = remember { mutableStateOf(screenshot.value != null) }
    // While non-null, the body shows only the confirmation text and the confirm slot is empty, so
    // no second report can be sent from the same form.
    val sentTicketId = remember { mutableStateOf<Long?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Set by the send tap; while true the send button is disabled and shows the sending label.
    val sending = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr("Beta-Feedback melden")) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Copied into a local so the null check smart-casts. return@Column then skips the
                // whole input form once a ticket id exists.
                val ticket = sentTicketId.value
                if (ticket != null) {
                    Text(tr("Ticket #$ticket ist im talsaNo-Backend angekommen."))
                    return@Column
                }
                Text(tr("Worum geht es?"), style = MaterialTheme.typography.labelLarge)
                Row {
                    // The issue types are split over two rows: the first three entries, then all
                    // the remaining ones. An entry added to the enum therefore lands in the second
                    // row.
                    BetaIssueType.entries.take(3).forEach { type ->
                        FilterChip(issueType.value == type, { issueType.value = type }, { Text(tr(type.label)) })
                    }
                }
                Row {
                    BetaIssueType.entries.drop(3).forEach { type ->
                        FilterChip(issueType.value == type, { issueType.value = type }, { Text(tr(type.label)) })
                    }
                }
                OutlinedTextField(summary.value, { summary.value = it }, label = { Text(tr("Was ist passiert?")) })
                OutlinedTextField(details.value, { details.value = it }, label = { Text(tr("Details")) }, minLines = 3)
                // The checkbox and preview appear only when a capture succeeded. With a null
                // screenshot, attachScreenshot keeps its initial false and cannot be switched on.
                screenshot.value?.let { bitmap ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(attachScreenshot.value, { attachScreenshot.value = it })
                        Text(tr("Screenshot anhängen"))
                    }
                    // heightIn caps the preview at 160 dp so a full-window capture does not push
                    // the text fields out of the scrolling dialog.
                    Image(
                        bitmap.asImageBitmap(),
                        contentDescription = tr("Vorschau des anzuhängenden Screenshots"),
                        modifier = Modifier.heightIn(max = 160.dp),
                    )
                }
                error.value?.let { Text(tr(it), color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            if (sentTicketId.value == null) {
                // Sending needs a non-blank summary; details may stay empty.
                TextButton(
                    enabled = !sending.value && summary.value.isNotBlank(),
                    onClick = {
                        sending.value = true
                        error.value = null
                        scope.launch {
                            // The screenshot value and the diagnostics snapshot are read at the
                            // moment of the tap, not when the form opened.
                            submitBetaFeedback(
                                screenshot.value, api, currentSection, networkState, BetaDiagnostics.snapshot(),
                                attachScreenshot, issueType, summary, details, sentTicketId, error, sending,
                            )
                        }
                    },
                ) { Text(tr(if (sending.value) "Wird gesendet …" else "Feedback senden")) }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("Schließen")) } },
    )
}
