package net.talsano.feature.map

/**
 * Type defaults to null when omitted.
 */
internal data class PoiFilters(val type: String? = null)
