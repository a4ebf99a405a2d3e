/*
 * Map theme choices for navigation, each with a stored key and German texts that go through tr on
 * every read.
 */
package net.talsano.core.ui

enum class NavigationMapThemeMode(
    val storageValue: String,
    private val labelDe: String,
    private val descriptionDe: String
) {
    AUTO("auto", "Automatisch", "Dunkle Karte bei System-Dark-Mode oder nach Sonnenuntergang"),
    LIGHT("light", "Hell", "Navigation immer mit heller Karte"),
    DARK("dark", "Dunkel", "Navigation immer mit dunkler Karte");

    val label: String get() = tr(labelDe)

    val description: String get() = tr(descriptionDe)

    companion object {
        // Null, unknown or differently cased values all resolve to AUTO; for example, "Dark" gives
        // AUTO rather than DARK.
        fun fromStorage(value: String?): NavigationMapThemeMode =
            entries.firstOrNull { it.storageValue == value } ?: AUTO
    }
}
