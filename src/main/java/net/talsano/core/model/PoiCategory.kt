/*
 * Groups a list of type strings under one labelled category with an icon, optional marker and
 * filter styling, and visibility flags that default to true.
 */
package net.talsano.core.model

data class PoiCategory(
    val id: String,
    val label: String,
    val icon: String,
    val marker_emoji: String? = null,
    val marker_color: String? = null,
    val marker_shape: String? = null,
    val filter_emoji: String? = null,
    val types: List<String> = emptyList(),
    val filter_visible: Boolean = true,
    val editor_visible: Boolean = true,
)
