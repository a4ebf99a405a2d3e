/*
 * Shows the app settings as a modal bottom sheet holding one chip group per setting, each built by
 * the generic SettingsChoice from an option list, the current option and a select callback. Theme,
 * element size, location start and both navigation modes are owned by the caller, which passes the
 * current value in and gets each tap back. Language and map-cache limit are read once from their
 * preference stores on first composition, kept in local state and written back on each tap.
 * Clearing the cache and changing its limit share one notice state, shown below the Leeren button.
 */
package net.talsano.feature.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.talsano.core.ui.AppAppearancePreferences
import net.talsano.core.ui.AppLanguageMode
import net.talsano.core.ui.AppLocationStartMode
import net.talsano.core.ui.AppThemeMode
import net.talsano.core.ui.AppUiSize
import net.talsano.core.ui.MapCacheController
import net.talsano.core.ui.MapCachePreferences
import net.talsano.core.ui.NavigationDisplayMode
import net.talsano.core.ui.NavigationMapThemeMode
import net.talsano.core.ui.tr

/**
 * The app settings opened from the profile. The appearance and navigation choices go through the
 * callbacks, which store them; language and map-cache limit are stored here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AppSettingsSheet(
    onDismiss: () -> Unit,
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
    // remember keeps one preferences object for the life of the sheet, so recompositions reuse it
    // instead of building a new one each time.
    val appearance = remember { AppAppearancePreferences(context) }
    val cachePreferences = remember { MapCachePreferences(context) }
    // Seeded from storage only once; afterwards only the chip callback updates it, so the
    // selection follows a tap without storage being read again.
    val languageMode = remember { mutableStateOf(appearance.languageMode()) }
    val cacheLimit = remember { mutableIntStateOf(cachePreferences.limitMb()) }
    // busy disables the Leeren button while a clear runs; the notice holds a (success, text) pair,
    // or null for no message.
    val mapCacheBusy = remember { mutableStateOf(false) }
    val mapCacheNotice = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // Wrapping the call in a remembered () -> Unit gives the button an onClick that works on the
    // same state holders the sheet reads.
    val clearMapCache = remember { ClearMapCacheAction(context, mapCacheBusy, mapCacheNotice) }
    // Opens fully, so every setting can be scrolled to.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(tr("App-Einstellungen"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Text(tr("Änderungen werden sofort gespeichert"), style = MaterialTheme.typography.bodySmall)
            // getValue throws for a mode missing from the map, so every AppThemeMode entry needs a
            // label here.
            SettingsChoice("Darstellung", AppThemeMode.entries, themeMode, onThemeModeChange) {
                tr(mapOf(AppThemeMode.SYSTEM to "System", AppThemeMode.LIGHT to "Hell", AppThemeMode.DARK to "Dunkel").getValue(it))
            }
            SettingsChoice("Elementgröße", AppUiSize.entries, uiSize, onUiSizeChange) { it.label }
            // The choice is saved before the local state changes. Only the System label goes
            // through tr; the language names are shown as written.
            SettingsChoice("Sprache", AppLanguageMode.entries, languageMode.value, { mode ->
                appearance.saveLanguageMode(mode)
                languageMode.value = mode
            }) { mapOf(AppLanguageMode.SYSTEM to tr("System"), AppLanguageMode.GERMAN to "Deutsch", AppLanguageMode.ENGLISH to "English").getValue(it) }
            SettingsChoice("Standort beim Kartenstart", AppLocationStartMode.entries, locationStartMode, onLocationStartModeChange) { it.label }
            SettingsChoice("Navigation · Kartenmodus", NavigationMapThemeMode.entries, navigationMapThemeMode, onNavigationMapThemeModeChange) { it.label }
            SettingsChoice("Navigation · Display", NavigationDisplayMode.entries, navigationDisplayMode, onNavigationDisplayModeChange) { it.label }
            // Each supported limit is labelled as its number followed by MB.
            SettingsChoice("Karten-Cache", MapCachePreferences.SUPPORTED_LIMITS_MB, cacheLimit.intValue, { limit ->
                cachePreferences.saveLimitMb(limit)
                // The new limit is stored and shown as selected before applyLimit answers; a
                // failure only sets an error notice and leaves the stored limit as it is.
                cacheLimit.intValue = limit
                // On success exceptionOrNull gives null, so the let is skipped and an earlier
                // notice is cleared.
                MapCacheController.applyLimit(context, limit) { result ->
                    mapCacheNotice.value = result.exceptionOrNull()?.let { false to (it.message ?: "Karten-Cache konnte nicht angepasst werden.") }
                }
            }) { "$it MB" }
            // Stays disabled until the clear callback resets busy, so a second tap cannot start
            // another clear while one is running.
            OutlinedButton(onClick = clearMapCache, enabled = !mapCacheBusy.value) { Text(tr("Leeren")) }
            // Both the fixed German texts and exception messages pass through tr at display time;
            // success uses the primary colour, failure the error colour.
            mapCacheNotice.value?.let { (success, text) ->
                Text(tr(text), color = if (success) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
            }
        }
    }
}

/**
 * Shows a translated title above the chips. A chip counts as selected when its option equals
 * selected, and a tap calls onSelect even on the chip that is already selected.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> SettingsChoice(title: String, options: List<T>, selected: T, onSelect: (T) -> Unit, label: (T) -> String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(tr(title), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        // FlowRow moves chips onto further lines when a group is wider than the sheet.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            options.forEach { option ->
                FilterChip(selected = option == selected, onClick = { onSelect(option) }, label = { Text(label(option)) })
            }
        }
    }
}
