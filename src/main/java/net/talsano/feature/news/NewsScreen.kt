/*
 * Shows the news screen as two tabs, a blog and notifications. Each tab keeps its own remembered
 * state and loads it from TalsaNoApi inside LaunchedEffect blocks. Only the selected tab is in the
 * composition, so switching away drops that tab's state and coroutines, and coming back loads it
 * again. The signed-in flag is worked out once in NewsScreen and passed down. Each thrown failure
 * becomes a message through toApiFailure with a German fallback and is shown inline.
 */
package net.talsano.feature.news

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import net.talsano.core.model.AppNotification
import net.talsano.core.model.BlogPost
import net.talsano.core.model.NotificationOverview
import net.talsano.core.network.AuthSession
import net.talsano.core.network.TalsaNoApi
import net.talsano.core.network.toApiFailure
import net.talsano.core.ui.tr
import net.talsano.feature.community.relativeCommunityTime

@Composable
internal fun NewsScreen(api: TalsaNoApi) {
    val context = LocalContext.current
    // The flag is read once each time NewsScreen enters composition, so signing in or out while
    // the screen stays shown changes neither the flag nor the notifications tab.
    val signedIn = remember { AuthSession(context).accessToken() != null }
    var tab by remember { mutableStateOf(NewsTab.BLOG) }
    Column {
        Text(tr("Blog & Benachrichtigungen"), style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(12.dp))
        // The selected index is the enum ordinal and the tabs are emitted in entries order, so tab
        // positions follow the declaration order of NewsTab.
        TabRow(selectedTabIndex = tab.ordinal) {
            NewsTab.entries.forEach { entry ->
                Tab(
                    selected = tab == entry,
                    onClick = { tab = entry },
                    text = { Text(tr(if (entry == NewsTab.BLOG) "Blog" else "Benachrichtigungen")) },
                )
            }
        }
        when (tab) {
            NewsTab.BLOG -> BlogTab(api)
            NewsTab.NOTIFICATIONS -> NotificationsTab(api, signedIn)
        }
    }
}

/**
 * Shows either the post list or one opened post. A null posts means the first load has not
 * finished or has thrown, and error holds the latest message from either the list load or a
 * single-post load.
 */
@Composable
private fun BlogTab(api: TalsaNoApi) {
    val scope = rememberCoroutineScope()
    var posts by remember { mutableStateOf<List<BlogPost>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var opened by remember { mutableStateOf<BlogPost?>(null) }
    // Keyed on Unit, so the list loads once each time BlogTab enters composition.
    LaunchedEffect(Unit) {
        runCatching { api.blogPosts() }
            .onSuccess { response ->
                posts = response.data?.posts.orEmpty()
                // A response without data still sets posts to an empty list, so both the error and
                // the empty-list text appear.
                if (response.data == null) error = response.message ?: "Der Blog konnte nicht geladen werden."
            }
            .onFailure { error = it.toApiFailure("Der Blog konnte nicht geladen werden.").message }
    }
    // Copied into a local val because a delegated var cannot be smart-cast to non-null.
    val post = opened
    if (post != null) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = { opened = null }) { Text(tr("Zurück")) }
            Text(tr(post.title), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            // Only the first ten characters of published_at are shown.
            post.published_at?.let { Text(tr(it.take(10)), style = MaterialTheme.typography.labelSmall) }
            // The post body comes as HTML from the blog.
            Text(AnnotatedString.fromHtml(post.content ?: post.excerpt.orEmpty()))
        }
        // Returning here skips the list, so the opened post replaces it until Zurück sets opened
        // back to null.
        return
    }
    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Text(tr("talsaNo.net Blog"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(tr("Updates, Tipps und Neues rund um talsaNo.net"), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Nothing resets error, so a failed post load keeps its message above the list.
        error?.let { item { Text(tr(it), color = MaterialTheme.colorScheme.error) } }
        val shown = posts
        when {
            // The loading text shows only while no error is set; a thrown first load leaves posts
            // null with only the error visible.
            shown == null -> if (error == null) item { Text(tr("Blog wird geladen …")) }
            shown.isEmpty() -> item {
                Text(tr("Keine Beiträge gefunden"), fontWeight = FontWeight.Bold)
                Text(tr("Für diese Auswahl gibt es aktuell keine Blogbeiträge."))
            }
            else -> items(shown, key = { it.slug }) { entry ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(tr(entry.title), fontWeight = FontWeight.Bold)
                        entry.excerpt?.let { Text(tr(it), style = MaterialTheme.typography.bodySmall) }
                        TextButton(onClick = {
                            scope.launch {
                                // Fetches the full post by slug in the tab's scope. A response
                                // without data leaves opened null, so the list stays and the
                                // message shows above it.
                                runCatching { api.blogPost(entry.slug) }
                                    .onSuccess { response ->
                                        opened = response.data
                                        if (response.data == null) error = response.message ?: "Der Blogbeitrag konnte nicht geladen werden."
                                    }
                                    .onFailure { error = it.toApiFailure("Der Blogbeitrag konnte nicht geladen werden.").message }
                            }
                        }) { Text(tr("Beitrag lesen")) }
                    }
                }
            }
        }
    }
}

/** Public system messages for everyone; signed in, also the personal ones with their unread count. */
@Composable
private fun NotificationsTab(api: TalsaNoApi, signedIn: Boolean) {
    val scope = rememberCoroutineScope()
    // Incrementing revision re-keys the personal LaunchedEffect below, which cancels any running
    // load and fetches the notifications again.
    val revision = remember { mutableIntStateOf(0) }
    var publicItems by remember { mutableStateOf<List<AppNotification>?>(null) }
    var publicError by remember { mutableStateOf<String?>(null) }
    var overview by remember { mutableStateOf<NotificationOverview?>(null) }
    var personalError by remember { mutableStateOf<String?>(null) }
    // Public messages load once per composition of the tab, whether the user is signed in or not.
    LaunchedEffect(Unit) {
        runCatching { api.publicNotifications() }
            .onSuccess { publicItems = it.data?.items.orEmpty() }
            .onFailure { publicError = it.toApiFailure("Systemmeldungen konnten nicht geladen werden.").message }
    }
    LaunchedEffect(revision.intValue) {
        // When signed out, no request is made and overview stays null.
        if (!signedIn) return@LaunchedEffect
        runCatching { api.notifications() }
            .onSuccess { response ->
                overview = response.data
                // A response with data clears any earlier error message.
                personalError = if (response.data == null) response.message ?: "Benachrichtigungen konnten nicht geladen werden." else null
            }
            .onFailure {
                // runCatching also catches coroutine cancellation, for example when a revision
                // bump restarts this effect; rethrowing it keeps the cancellation from being shown
                // as an error.
                if (it is CancellationException) throw it
                personalError = it.toApiFailure("Benachrichtigungen konnten nicht geladen werden.").message
            }
    }
    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Text(tr("Öffentliche Systemmeldungen"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold) }
        val shownPublic = publicItems
        when {
            // An error takes precedence over any items; publicItems stays null after a thrown
            // load.
            publicError != null -> item { Text(tr(publicError.orEmpty()), color = MaterialTheme.colorScheme.error) }
            shownPublic == null -> item { Text(tr("Benachrichtigungen werden geladen …")) }
            shownPublic.isEmpty() -> item {
                Text(tr("Keine Systemmeldungen"), fontWeight = FontWeight.Bold)
                Text(tr("Aktuell gibt es keine Hinweise von talsaNo.net."))
            }
            else -> items(shownPublic, key = { "public:${it.id}" }) { NotificationRow(it) }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(tr("Persönlich"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                // The count is zero when signed out or still loading, which hides both the count
                // and the mark-all button.
                val unread = overview?.unread_count ?: 0
                if (unread > 0) {
                    Text(tr("$unread ungelesen"), color = MaterialTheme.colorScheme.primary, modifier = Modifier.weight(1f))
                    TextButton(onClick = {
                        scope.launch {
                            // The server call alone marks the notifications read; the count and
                            // bold titles change only after the revision bump reloads the
                            // overview. A failure sets personalError, which then hides the
                            // personal list.
                            runCatching { api.markAllNotificationsRead() }
                                .onSuccess { revision.intValue++ }
                                .onFailure { personalError = it.toApiFailure("Benachrichtigungen konnten nicht aktualisiert werden.").message }
                        }
                    }) { Text(tr("Alle gelesen")) }
                }
            }
        }
        val personal = overview
        when {
            // Checks run in order: signed out, then error, then loading, then empty. Personal
            // items are keyed with their own prefix so their ids cannot collide with public ones
            // in the same LazyColumn.
            !signedIn -> item { Text(tr("Persönliche Community-Benachrichtigungen erscheinen nach der Anmeldung.")) }
            personalError != null -> item { Text(tr(personalError.orEmpty()), color = MaterialTheme.colorScheme.error) }
            personal == null -> item { Text(tr("Benachrichtigungen werden geladen …")) }
            personal.items.isEmpty() -> item { Text(tr("Du hast aktuell keine persönlichen Benachrichtigungen.")) }
            else -> items(personal.items, key = { "personal:${it.id}" }) { NotificationRow(it) }
        }
    }
}

@Composable
private fun NotificationRow(notification: AppNotification) {
    // Unread titles are bold, the body line appears only when it has non-whitespace text, and the
    // time comes from relativeCommunityTime applied to created_at.
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    tr(notification.title),
                    fontWeight = if (notification.is_unread) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier.weight(1f),
                )
                Text(tr(relativeCommunityTime(notification.created_at)), style = MaterialTheme.typography.labelSmall)
            }
            if (notification.body.isNotBlank()) Text(tr(notification.body), style = MaterialTheme.typography.bodySmall)
        }
    }
}
