/*
 * MainActivity hosts the Compose UI. It logs a start event and sets up the map cache, then shows a
 * brand splash for 1.95 seconds. After the splash it loads the stored appearance and navigation
 * settings into Compose state and passes them, with change callbacks, to TalsaNoApp inside
 * TalsaNoTheme. Each callback updates its state and then saves the new value. An intent with the
 * open-active-navigation extra, at launch or later through onNewIntent, raises a shared counter
 * that the UI reads, so every request arrives as a new number.
 */
package net.talsano.app.v2

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay
import net.talsano.core.network.BetaDiagnostics
import net.talsano.core.ui.AppAppearancePreferences
import net.talsano.core.ui.AppLocationStartMode
import net.talsano.core.ui.AppThemeMode
import net.talsano.core.ui.AppUiSize
import net.talsano.core.ui.MapCacheController
import net.talsano.core.ui.NavigationDisplayMode
import net.talsano.core.ui.NavigationMapThemeMode
import net.talsano.core.ui.TalsaNoTheme

class MainActivity : ComponentActivity() {
    // Bumped each time an intent asks to open the active navigation screen.
    private val openNavigationRequest = mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BetaDiagnostics.event("APP", "start ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
        // The intent can be null here, so the result is compared with true. A launch that carries
        // the extra moves the counter from 0 to 1.
        if (intent?.getBooleanExtra("net.talsano.extra.OPEN_ACTIVE_NAVIGATION", false) == true) {
            openNavigationRequest.intValue += 1
        }
        // The application context is passed, so the controller holds no reference to this
        // activity.
        MapCacheController.initialize(applicationContext)
        // This sets transparent bars with dark styling for the splash. The SideEffect below
        // replaces it once the theme mode is known.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT),
        )
        setContent {
            // Plain remember does not survive activity recreation, so a configuration change runs
            // onCreate again and shows the splash again.
            var showBrandSplash by remember { mutableStateOf(true) }
            LaunchedEffect(Unit) {
                // LaunchedEffect(Unit) starts once when it enters the composition, so the splash
                // ends 1,950 ms later and stays hidden.
                delay(1_950)
                showBrandSplash = false
            }

            if (showBrandSplash) {
                TalsaNoBetaSplash()
            } else {
                // The preferences are read only after the splash. Each state below is seeded once
                // from storage and afterwards changes only through the callbacks passed to
                // TalsaNoApp.
                val appearancePreferences = remember { AppAppearancePreferences(applicationContext) }
                var themeMode by remember { mutableStateOf(appearancePreferences.themeMode()) }
                var uiSize by remember { mutableStateOf(appearancePreferences.uiSize()) }
                var locationStartMode by remember { mutableStateOf(appearancePreferences.locationStartMode()) }
                var navigationMapThemeMode by remember { mutableStateOf(appearancePreferences.navigationMapThemeMode()) }
                var navigationDisplayMode by remember { mutableStateOf(appearancePreferences.navigationDisplayMode()) }
                val systemDark = isSystemInDarkTheme()
                // For example, SYSTEM with a dark system theme gives false, so both bars get the
                // dark style.
                val systemBarsAreLight = when (themeMode) {
                    AppThemeMode.SYSTEM -> !systemDark
                    AppThemeMode.LIGHT -> true
                    AppThemeMode.DARK -> false
                }
                // SideEffect runs after every successful recomposition, so the bar styles follow
                // any theme change made in the app.
                SideEffect {
                    enableEdgeToEdge(
                        statusBarStyle = if (systemBarsAreLight) {
                            SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
                        } else {
                            SystemBarStyle.dark(Color.TRANSPARENT)
                        },
                        navigationBarStyle = if (systemBarsAreLight) {
                            SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
                        } else {
                            SystemBarStyle.dark(Color.TRANSPARENT)
                        },
                    )
                }
                TalsaNoTheme(themeMode = themeMode, uiSize = uiSize) {
                    TalsaNoApp(
                        openNavigationRequest = openNavigationRequest.intValue,
                        themeMode = themeMode,
                        uiSize = uiSize,
                        locationStartMode = locationStartMode,
                        navigationMapThemeMode = navigationMapThemeMode,
                        navigationDisplayMode = navigationDisplayMode,
                        onThemeModeChange = remember(appearancePreferences) {
                            { selected: AppThemeMode ->
                                themeMode = selected
                                // The state write comes first, so the UI recomposes right away,
                                // and the save keeps the choice for the next start. Keying
                                // remember on appearancePreferences keeps each callback as the
                                // same instance across recompositions.
                                appearancePreferences.saveThemeMode(selected)
                            }
                        },
                        onUiSizeChange = remember(appearancePreferences) {
                            { selected: AppUiSize ->
                                uiSize = selected
                                appearancePreferences.saveUiSize(selected)
                            }
                        },
                        onLocationStartModeChange = remember(appearancePreferences) {
                            { selected: AppLocationStartMode ->
                                locationStartMode = selected
                                appearancePreferences.saveLocationStartMode(selected)
                            }
                        },
                        onNavigationMapThemeModeChange = remember(appearancePreferences) {
                            { selected: NavigationMapThemeMode ->
                                navigationMapThemeMode = selected
                                appearancePreferences.saveNavigationMapThemeMode(selected)
                            }
                        },
                        onNavigationDisplayModeChange = remember(appearancePreferences) {
                            { selected: NavigationDisplayMode ->
                                navigationDisplayMode = selected
                                appearancePreferences.saveNavigationDisplayMode(selected)
                            }
                        },
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without setIntent, later reads of intent would still return the intent that first
        // launched the activity.
        setIntent(intent)
        // The counter goes from, say, 1 to 2. A repeated request is therefore a distinct value
        // even when navigation is already on screen.
        if (intent.getBooleanExtra("net.talsano.extra.OPEN_ACTIVE_NAVIGATION", false)) {
            openNavigationRequest.intValue += 1
        }
    }
}
