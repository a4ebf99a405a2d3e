package net.talsano.feature.community

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import net.talsano.core.model.CommunityProfile
import net.talsano.core.model.Poi
import net.talsano.core.model.SavedRoute
import net.talsano.core.network.TalsaNoApi
import net.talsano.core.ui.AppI18n
import net.talsano.core.ui.tr

/** A member's profile with its posts, tours and POIs; tours start navigation, POIs go to the planner. */
@Composable
internal fun CommunityMemberProfile(
    api: TalsaNoApi,
    userId: Long,
    busyAction: MutableState<String?>,
    notice: MutableState<CommunityNotice?>,
    onStartNavigation: (SavedRoute) -> Unit,
    onPlanToPoi: (Poi) -> Unit,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var profile by remember(userId) { mutableStateOf<CommunityProfile?>(null) }
    var tab by remember { mutableStateOf(CommunityProfileTab.POSTS) }
    LaunchedEffect(userId) {
        runCatching { api.communityProfile(userId) }
            .onSuccess { response ->
                profile = response.data
                if (response.data == null) notice.value = CommunityNotice(response.message ?: "Profil konnte nicht geladen werden.", CommunityNoticeKind.ERROR)
            }
            .onFailure { error ->
                if (error is CancellationException) throw error
                notice.value = CommunityNotice(error.communityMessage("Profil konnte nicht geladen werden."), CommunityNoticeKind.ERROR)
            }
    }
    Column {
        TextButton(onClick = onBack) { Text(tr("Zurück")) }
        val shown = profile ?: return@Column
        Column(Modifier.padding(horizontal = 12.dp)) {
            Text(tr(shown.name), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            listOfNotNull(shown.role, shown.hometown).takeIf { it.isNotEmpty() }?.let {
                Text(tr(it.joinToString(" · ")), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            shown.bio?.let { Text(tr(it)) }
        }
        TabRow(selectedTabIndex = tab.ordinal) {
            CommunityProfileTab.entries.forEach { entry ->
                Tab(
                    selected = tab == entry,
                    onClick = { tab = entry },
                    text = { Text(tr(entry.label)) },
                    icon = { Icon(entry.icon, contentDescription = null) },
                )
            }
        }
        val idle = busyAction.value == null
        LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            when (tab) {
                CommunityProfileTab.POSTS -> items(shown.posts, key = { it.id }) { post ->
                    ProfileEntry(post.title ?: post.content.orEmpty(), relativeCommunityTime(post.created_at))
                }
                CommunityProfileTab.ROUTES -> {
                    if (shown.saved_routes.isEmpty()) item { Text(tr("Noch keine Touren")) }
                    items(shown.saved_routes, key = { it.id }) { route ->
                        ProfileEntry(route.name, route.distance_km?.let { String.format(AppI18n.locale(), "%.1f km", it) }) {
                            OutlinedButton(
                                enabled = idle,
                                onClick = { scope.launch { loadCommunityRoute(route.id, busyAction, api, onStartNavigation, notice) } },
                            ) { Text(tr("Route starten")) }
                        }
                    }
                }
                CommunityProfileTab.POIS -> items(shown.recent_stations, key = { it.id }) { station ->
                    ProfileEntry(station.name, station.city) {
                        OutlinedButton(
                            enabled = idle,
                            onClick = { scope.launch { loadCommunityPoi(station.id, busyAction, api, onPlanToPoi, notice) } },
                        ) { Text(tr("Route zu diesem POI planen")) }
                    }
                }
            }
        }
    }
}

@Composable
private fun ProfileEntry(title: String, subtitle: String?, action: @Composable () -> Unit = {}) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(tr(title), fontWeight = FontWeight.Bold)
                subtitle?.let { Text(tr(it), style = MaterialTheme.typography.bodySmall) }
            }
            action()
        }
    }
}
