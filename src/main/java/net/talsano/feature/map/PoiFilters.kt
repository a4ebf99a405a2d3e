package net.talsano.feature.map

/**
 * Visible only inside this file. Type defaults to null when omitted.
 */
private data class PoiFilters(val type: String? = null)
