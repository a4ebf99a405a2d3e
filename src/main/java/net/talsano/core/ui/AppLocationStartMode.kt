/*
 * Start behaviour of the POI map, each option with a persisted storageValue and German label and
 * description texts. The texts pass through tr on every access, so they follow the language active
 * at read time.
 */
package net.talsano.core.ui

enum class AppLocationStartMode(
    val storageValue: String,
    private val labelDe: String,
    private val descriptionDe: String,
) {
    ASK(
        storageValue = "ask",
        labelDe = "Beim nächsten Kartenstart fragen",
        descriptionDe = "Zeigt die Auswahl erneut auf der POI-Karte",
    ),
    LOCATION(
        storageValue = "location",
        labelDe = "Mit meinem Standort",
        descriptionDe = "Zentriert die POI-Karte nach dem ersten GPS-Fix",
    ),
    MAP(
        storageValue = "map",
        labelDe = "Ohne Standort",
        descriptionDe = "Startet mit der allgemeinen Kartenansicht",
    ),
    ;

    val label: String get() = tr(labelDe)
    val description: String get() = tr(descriptionDe)

    companion object {
        // Null or unrecognised stored values fall back to ASK.
        fun fromStorage(value: String?): AppLocationStartMode = entries.firstOrNull { it.storageValue == value } ?: ASK
    }
}
