/*
 * Screen behaviour during navigation, where each choice has a stored key and German label and
 * description texts that go through tr on every read.
 */
package net.talsano.core.ui

enum class NavigationDisplayMode(
    val storageValue: String,
    private val labelDe: String,
    private val descriptionDe: String
) {
    SYSTEM("system", "System", "Bildschirmverhalten unverändert lassen"),
    MANEUVER("maneuver", "Vor Manövern", "Display etwa 300 m vor dem nächsten Manöver kurz aktivieren"),
    ALWAYS_ON("always_on", "Immer an", "Display während einer aktiven Navigation eingeschaltet lassen");

    val label: String get() = tr(labelDe)

    val description: String get() = tr(descriptionDe)

    companion object {
        // Matching is exact on the stored key, so null or unknown values fall back to SYSTEM; for
        // example, "ALWAYS_ON" gives SYSTEM.
        fun fromStorage(value: String?): NavigationDisplayMode =
            entries.firstOrNull { it.storageValue == value } ?: SYSTEM
    }
}
