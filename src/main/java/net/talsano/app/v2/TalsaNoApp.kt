/*
 * Root composable of the app. It builds one API client, keeps the selected bottom-bar destination
 * as a route string, and composes the matching feature screen. Requests that cross screens travel
 * through state held here: map and community pass a POI to plan to, and community and profile pass
 * a saved route to navigate. Each of these sets its value and switches to the planner, which
 * receives callbacks that clear it. An external request counter can also open the planner, and
 * beta builds add the feedback button to the top bar, tagged with the current route.
 */
package net.talsano.app.v2

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import net.talsano.core.model.PlannerTarget
import net.talsano.core.model.SavedRoute
import net.talsano.core.model.GeoPoint
import net.talsano.core.network.AuthSession
import net.talsano.core.network.TalsaNoApiClient
import net.talsano.core.ui.AppI18n
import net.talsano.core.ui.AppLocationStartMode
import net.talsano.core.ui.AppThemeMode
import net.talsano.core.ui.AppUiSize
import net.talsano.core.ui.NavigationDisplayMode
import net.talsano.core.ui.NavigationMapThemeMode
import net.talsano.core.ui.tr
import net.talsano.feature.community.CommunityScreen
import net.talsano.feature.map.MapScreen
import net.talsano.feature.news.NewsScreen
import net.talsano.feature.planner.NavigationGuidanceSession
import net.talsano.feature.planner.PlannerScreen
import net.talsano.feature.planner.PlannerState
import net.talsano.feature.profile.ProfileScreen

/** JVM system property that points the app at another API server (the local stand-in in runs and tests). */
const val API_BASE_URL_PROPERTY = "talsano.api.baseUrl"

@Composable
internal fun TalsaNoApp(
    openNavigationRequest: Int,
    themeMode: AppThemeMode,
    uiSize: AppUiSize,
    locationStartMode: AppLocationStartMode,
    navigationMapThemeMode: NavigationMapThemeMode,
    navigationDisplayMode: NavigationDisplayMode,
    onThemeModeChange: (AppThemeMode) -> Unit,
    onUiSizeChange: (AppUiSize) -> Unit,
    onLocationStartModeChange: (AppLocationStartMode) -> Unit,
    onNavigationMapThemeModeChange: (NavigationMapThemeMode) -> Unit,
    onNavigationDisplayModeChange: (NavigationDisplayMode) -> Unit,
) {
    val context = LocalContext.current
    // One client for the whole app; tokens come from AuthSession, refreshed ones are saved back.
    val api = remember {
        // Built inside remember, so the session and the client are created once and kept across
        // recompositions. The application context keeps the session from holding the activity.
        val session = AuthSession(context.applicationContext)
        // The system property, when set, wins over the configured build URL. A refresh saves the
        // new tokens with the session's current persistence choice.
        TalsaNoApiClient(
            baseUrl = System.getProperty(API_BASE_URL_PROPERTY) ?: BuildConfig.TALSANO_API_BASE_URL,
            tokenProvider = { session.accessToken() },
            refreshTokenProvider = { session.refreshToken() },
            onTokensRefreshed = { access, refresh -> session.save(access, refresh, session.isPersistent()) },
            languageProvider = { AppI18n.languageTag() },
            debug = BuildConfig.DEBUG,
        ).api
    }
    // The list order is the bottom-bar order. Each route string must match a branch of the when
    // below, because that when has no else branch and an unmatched route composes no content.
    val destinations = remember {
        listOf(
            Destination("map", "Karte", Icons.Outlined.Map),
            Destination("planner", "Planen", Icons.Outlined.Route),
            Destination("community", "Community", Icons.Outlined.Groups),
            Destination("news", "News", Icons.Outlined.Article),
            Destination("profile", "Profil", Icons.Outlined.Person),
        )
    }
    // rememberSaveable keeps the selected tab across activity recreation. plannerTarget and
    // navigationRoute use plain remember and are lost then.
    var current by rememberSaveable { mutableStateOf("map") }
    var plannerTarget by remember { mutableStateOf<PlannerTarget?>(null) }
    var navigationRoute by remember { mutableStateOf<SavedRoute?>(null) }
    // Held here rather than inside PlannerScreen, so planner input survives switching to another
    // tab and back even though the planner leaves composition.
    val plannerState = remember { PlannerState() }
    // Setting the route before switching means the planner receives it on its first composition
    // after the switch.
    val onStartNavigation: (SavedRoute) -> Unit = { route ->
        navigationRoute = route
        current = "planner"
    }
    // The POI's name, coordinates and id become the planner target, and the route switch makes
    // PlannerScreen receive it.
    val onPlanToPoi: (net.talsano.core.model.Poi) -> Unit = { poi ->
        plannerTarget = PlannerTarget(poi.name, GeoPoint(poi.latitude, poi.longitude), poi.id)
        current = "planner"
    }
    // A request to open the active navigation switches to the planner, which shows it.
    LaunchedEffect(openNavigationRequest) {
        // Runs at start and whenever the counter changes. Zero means no request, and the switch
        // happens only if a stored guidance session can be loaded.
        if (openNavigationRequest > 0 && NavigationGuidanceSession.load(context) != null) current = "planner"
    }
    Scaffold(
        topBar = {
            if (BuildConfig.IS_BETA_BUILD) {
                // statusBarsPadding keeps the button below the status bar, and CenterEnd puts it
                // at the end edge.
                Box(Modifier.fillMaxWidth().statusBarsPadding(), contentAlignment = Alignment.CenterEnd) {
                    // The route string is passed as the report's section, so a report names the
                    // tab that was open when it was sent.
                    BetaFeedbackButton(api, current)
                }
            }
        },
        bottomBar = {
            NavigationBar {
                // Tapping an item only changes current; the when below then swaps the screen.
                destinations.forEach { destination ->
                    NavigationBarItem(
                        selected = current == destination.route,
                        onClick = { current = destination.route },
                        icon = { Icon(destination.icon, contentDescription = null) },
                        label = { Text(tr(destination.label)) },
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding)) {
            // Exactly one screen is composed at a time. The others leave composition, so their
            // remembered state is dropped unless it is held above, as plannerState is.
            when (current) {
                "map" -> MapScreen(api, locationStartMode, onPlanToPoi)
                "planner" -> PlannerScreen(
                    api = api,
                    state = plannerState,
                    target = plannerTarget,
                    onTargetConsumed = { plannerTarget = null },
                    navigationRoute = navigationRoute,
                    onNavigationRouteConsumed = { navigationRoute = null },
                    openNavigationRequest = openNavigationRequest,
                    locationStartMode = locationStartMode,
                    navigationMapThemeMode = navigationMapThemeMode,
                    navigationDisplayMode = navigationDisplayMode,
                )
                "community" -> CommunityScreen(api, onStartNavigation, onPlanToPoi)
                "news" -> NewsScreen(api)
                "profile" -> ProfileScreen(
                    api = api,
                    onStartNavigation = onStartNavigation,
                    themeMode = themeMode,
                    uiSize = uiSize,
                    locationStartMode = locationStartMode,
                    navigationMapThemeMode = navigationMapThemeMode,
                    navigationDisplayMode = navigationDisplayMode,
                    onThemeModeChange = onThemeModeChange,
                    onUiSizeChange = onUiSizeChange,
                    onLocationStartModeChange = onLocationStartModeChange,
                    onNavigationMapThemeModeChange = onNavigationMapThemeModeChange,
                    onNavigationDisplayModeChange = onNavigationDisplayModeChange,
                )
            }
        }
    }
}
