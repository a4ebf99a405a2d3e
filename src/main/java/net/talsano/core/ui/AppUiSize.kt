/*
 * UI size options, each pairing a persisted storageValue, German texts translated through tr when
 * read, and a scale factor relative to STANDARD's 1.0.
 */
package net.talsano.core.ui

enum class AppUiSize(
    val storageValue: String,
    private val labelDe: String,
    private val descriptionDe: String,
    val scale: Float,
) {
    COMPACT(
        storageValue = "compact",
        labelDe = "Kompakt",
        descriptionDe = "Mehr Platz für Karte und Inhalte",
        scale = 0.86f,
    ),
    STANDARD(
        storageValue = "standard",
        labelDe = "Standard",
        descriptionDe = "Ausgewogene Darstellung",
        scale = 1f,
    ),
    LARGE(
        storageValue = "large",
        labelDe = "Groß",
        descriptionDe = "Größere Bedienelemente und Texte",
        scale = 1.12f,
    ),
    ;

    val label: String get() = tr(labelDe)
    val description: String get() = tr(descriptionDe)

    companion object {
        // The fallback is COMPACT, not STANDARD, so a missing or unknown stored value gets the
        // 0.86 scale.
        fun fromStorage(value: String?): AppUiSize = entries.firstOrNull { it.storageValue == value } ?: COMPACT
    }
}
