/*
 * Pairs a full and a short text form of one route address.
 */
package net.talsano.feature.profile

internal data class ResolvedRouteAddress(
    val full: String,
    val short: String,
)
