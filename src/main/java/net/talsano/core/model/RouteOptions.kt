/*
 * Both the avoid-feature names and the round-trip settings are optional and default to null.
 */
package net.talsano.core.model

data class RouteOptions(
    val avoid_features: List<String>? = null,
    val round_trip: RoundTripOptions? = null
)
