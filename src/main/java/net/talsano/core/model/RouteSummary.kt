/*
 * Route totals, where ascent and descent default to null when unknown.
 */
package net.talsano.core.model

data class RouteSummary(
    val distance: Double = 0.0,
    val duration: Double = 0.0,
    val ascent: Double? = null,
    val descent: Double? = null
)
