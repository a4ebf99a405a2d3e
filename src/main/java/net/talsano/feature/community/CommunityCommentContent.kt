/*
 * Renders one community comment as a padded column: the author name and a relative timestamp on
 * one row, then the body. Every visible string passes through tr. Comments with can_edit also get
 * edit and delete buttons, whose click handlers are action objects built from the caller's shared
 * state and API.
 */
package net.talsano.feature.community

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import net.talsano.core.model.CommunityComment
import net.talsano.core.model.CommunityEngagementResult
import net.talsano.core.network.TalsaNoApi
import net.talsano.core.ui.tr

/**
 * The comments, editing and editBody states belong to the caller. This composable writes none of
 * them; it only hands them to the action objects.
 */
@Composable
fun CommunityCommentContent(
    comment: CommunityComment,
    scope: CoroutineScope,
    api: TalsaNoApi,
    comments: MutableState<List<CommunityComment>>,
    onEngagementChanged: (Long, CommunityEngagementResult) -> Unit,
    postId: Long,
    onError: (String) -> Unit,
    editing: MutableState<CommunityComment?>,
    editBody: MutableState<String>,
) {
    Column(Modifier.padding(10.dp)) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight(1f) lets the name take all the spare width, which pushes the timestamp to
            // the row's right edge.
            Text(
                tr(comment.user_name ?: "Mitglied"),
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            Text(
                tr(relativeCommunityTime(comment.created_at)),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Text(tr(comment.body), modifier = Modifier.padding(top = 3.dp))
        // Both buttons appear only when the comment reports can_edit; otherwise just the header
        // and body show.
        if (comment.can_edit) {
            Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.Top) {
                // Keyed on the comment alone, so the same handler is reused across recompositions
                // until a different comment arrives.
                val onEdit = remember(comment) { EditCommentAction(comment, editing, editBody) }
                TextButton(onClick = onEdit) { Text(tr("Bearbeiten")) }
                // Every captured argument except the list's contents is a key, so a new scope,
                // API, callback or post rebuilds the delete handler.
                val onDelete = remember(scope, api, comment, comments, onEngagementChanged, postId, onError) {
                    LaunchCommentDelete(scope, api, comment, onEngagementChanged, postId, comments, onError)
                }
                TextButton(
                    onClick = onDelete,
                ) { Text(tr("Löschen")) }
            }
        }
    }
}
