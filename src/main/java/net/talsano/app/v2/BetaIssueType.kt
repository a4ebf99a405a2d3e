/*
 * Maps each kind of beta report to a German display label and a category string.
 */
package net.talsano.app.v2

internal enum class BetaIssueType(val label: String, val category: String) {
    BUG("Bug", "bug"),
    NAVIGATION("Navigation", "bug"),
    MAP("Karte / Suche", "bug"),
    IMPROVEMENT("Verbesserung", "feature"),
    OTHER("Sonstiges", "other"),
}
