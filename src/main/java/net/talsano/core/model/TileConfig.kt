/*
 * Map tile source settings, where all five properties are required and none is nullable or
 * defaulted.
 */
package net.talsano.core.model

data class TileConfig(
    val preset: String,
    val url: String,
    val attribution: String,
    val subdomains: String,
    val max_zoom: Int,
)
