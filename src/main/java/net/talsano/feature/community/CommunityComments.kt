/*
 * Shows the comments of one community post and lets the user write new ones and edit their own. A
 * load runs whenever the post id changes. Sending and saving go through suspend helpers, and rows
 * go through CommunityCommentContent; all of them receive the same state holders, so the list, the
 * comment under edit and its text are shared with them. One text field switches between writing
 * and editing, depending on whether a comment is selected. Engagement results reach the caller
 * through onEngagementChanged.
 */
package net.talsano.feature.community

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.talsano.core.model.CommunityComment
import net.talsano.core.model.CommunityEngagementResult
import net.talsano.core.network.TalsaNoApi
import net.talsano.core.ui.tr

/** The comments of one post: the list, a field to write one, and the editor of an own comment. */
@Composable
internal fun CommunityComments(
    api: TalsaNoApi,
    postId: Long,
    scope: CoroutineScope,
    onEngagementChanged: (Long, CommunityEngagementResult) -> Unit,
    onError: (String) -> Unit,
    onBack: () -> Unit,
) {
    // Keyed by postId, so opening another post starts with an empty list. The other states are
    // unkeyed and survive a change of post.
    val comments = remember(postId) { mutableStateOf(emptyList<CommunityComment>()) }
    val editing = remember { mutableStateOf<CommunityComment?>(null) }
    val editBody = remember { mutableStateOf("") }
    val body = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    // Cancellation is rethrown because runCatching would otherwise swallow it when the post
    // changes or the screen leaves. A response without data leaves the list as it was.
    LaunchedEffect(postId) {
        runCatching { api.communityPostComments(postId) }
            .onSuccess { response -> response.data?.let { comments.value = it.comments; onEngagementChanged(postId, it) } }
            .onFailure { error ->
                if (error is CancellationException) throw error
                onError(error.communityMessage("Kommentare konnten nicht geladen werden."))
            }
    }
    Column(Modifier.padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text(tr("Zurück")) }
            Text(tr("Kommentare"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        }
        // weight with fill = false lets the list shrink to its content but keeps the input field
        // and buttons on screen when there are many comments.
        LazyColumn(Modifier.weight(1f, fill = false)) {
            // The initial value is an empty list, so this placeholder also shows while the first
            // load is still running.
            if (comments.value.isEmpty()) item { Text(tr("Noch keine Kommentare. Starte die Unterhaltung!"), Modifier.padding(10.dp)) }
            // Rows are keyed by comment id, so edits and removals keep each row's state attached
            // to its own comment.
            items(comments.value, key = { it.id }) { comment ->
                CommunityCommentContent(comment, scope, api, comments, onEngagementChanged, postId, onError, editing, editBody)
            }
        }
        // Read once per composition, so the field, the label and the buttons all agree on the
        // mode.
        val edited = editing.value
        // Separate texts for both modes mean a half-written new comment is kept while editing and
        // reappears after cancelling.
        OutlinedTextField(
            value = if (edited != null) editBody.value else body.value,
            onValueChange = { if (edited != null) editBody.value = it else body.value = it },
            label = { Text(tr(if (edited != null) "Kommentar bearbeiten" else "Kommentar schreiben …")) },
            modifier = Modifier.fillMaxWidth(),
        )
        Row(Modifier.align(Alignment.End)) {
            if (edited != null) {
                // Only the edit target is cleared; editBody keeps its text.
                TextButton(onClick = { editing.value = null }) { Text(tr("Abbrechen")) }
                Button(
                    enabled = editBody.value.isNotBlank(),
                    onClick = { scope.launch { updateCommunityComment(api, edited, editBody, postId, onEngagementChanged, comments, editing, onError) } },
                ) { Text(tr("Speichern")) }
            } else {
                // Unlike Save, Send is also gated on the sending flag, which postCommunityComment
                // receives together with the draft.
                Button(
                    enabled = !sending.value && body.value.isNotBlank(),
                    onClick = { scope.launch { postCommunityComment(api, postId, body, sending, comments, onEngagementChanged, onError) } },
                ) { Text(tr("Senden")) }
            }
        }
    }
}
