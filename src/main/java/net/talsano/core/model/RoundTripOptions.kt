/*
 * Holds a required length, a point count defaulting to five, and an optional seed.
 */
package net.talsano.core.model

data class RoundTripOptions(
    val length: Int,
    val points: Int = 5,
    val seed: Int? = null
)
