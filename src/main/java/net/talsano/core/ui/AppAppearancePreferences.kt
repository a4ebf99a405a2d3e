/*
 * Reads and writes six appearance settings in one private preferences store. Each stored string
 * becomes its enum through that enum's fromStorage, and each save writes back the enum's
 * storageValue. Every save uses apply(), so the in-memory value changes at once and the disk write
 * runs in the background. Only the language save also calls AppI18n.
 */
package net.talsano.core.ui

import android.content.Context

import java.util.Locale

/**
 * Holds the appearance choices in the "talsano_appearance" store. Every getter falls back to its
 * enum's default when the key is missing or holds an unrecognised value.
 */
class AppAppearancePreferences(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("talsano_appearance", Context.MODE_PRIVATE)

    fun languageMode(): AppLanguageMode = AppLanguageMode.fromStorage(prefs.getString(KEY_LANGUAGE, null))
    /**
     * Turns the stored mode into a two-letter tag. SYSTEM follows the device's default locale, but
     * only German maps to "de", so a French or Spanish device gets "en".
     */
    fun languageTag(): String = when (languageMode()) {
        AppLanguageMode.GERMAN -> "de"
        AppLanguageMode.ENGLISH -> "en"
        AppLanguageMode.SYSTEM -> if (Locale.getDefault().language.equals("de", ignoreCase = true)) "de" else "en"
    }

    fun themeMode(): AppThemeMode = AppThemeMode.fromStorage(prefs.getString(KEY_THEME, null))
    fun uiSize(): AppUiSize = AppUiSize.fromStorage(prefs.getString(KEY_UI_SIZE, null))
    fun navigationMapThemeMode(): NavigationMapThemeMode = NavigationMapThemeMode.fromStorage(
        prefs.getString(KEY_NAVIGATION_MAP_THEME, null),
    )
    fun navigationDisplayMode(): NavigationDisplayMode = NavigationDisplayMode.fromStorage(
        prefs.getString(KEY_NAVIGATION_DISPLAY_MODE, null),
    )
    fun locationStartMode(): AppLocationStartMode = AppLocationStartMode.fromStorage(prefs.getString(KEY_LOCATION_START_MODE, null))

    fun saveLanguageMode(mode: AppLanguageMode) {
        prefs.edit().putString(KEY_LANGUAGE, mode.storageValue).apply()
        // The value is written before AppI18n.setMode is called, so a read of languageMode() made
        // during that call already sees the new mode.
        AppI18n.setMode(appContext, mode)
    }

    fun saveThemeMode(mode: AppThemeMode) = prefs.edit().putString(KEY_THEME, mode.storageValue).apply()
    fun saveUiSize(size: AppUiSize) = prefs.edit().putString(KEY_UI_SIZE, size.storageValue).apply()
    fun saveNavigationMapThemeMode(mode: NavigationMapThemeMode) = prefs
        .edit()
        .putString(KEY_NAVIGATION_MAP_THEME, mode.storageValue)
        .apply()

    fun saveNavigationDisplayMode(mode: NavigationDisplayMode) = prefs
        .edit()
        .putString(KEY_NAVIGATION_DISPLAY_MODE, mode.storageValue)
        .apply()

    fun saveLocationStartMode(mode: AppLocationStartMode) = prefs
        .edit()
        .putString(KEY_LOCATION_START_MODE, mode.storageValue)
        .apply()

    /**
     * These key names identify the saved values. Renaming one orphans everything saved under the
     * old name, and the getter then returns its enum default.
     */
    private companion object {
        const val KEY_LANGUAGE = "language_mode"
        const val KEY_THEME = "theme_mode"
        const val KEY_UI_SIZE = "ui_size"
        const val KEY_NAVIGATION_MAP_THEME = "navigation_map_theme"
        const val KEY_NAVIGATION_DISPLAY_MODE = "navigation_display_mode"
        const val KEY_LOCATION_START_MODE = "location_start_mode"
    }
}
