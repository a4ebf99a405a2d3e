/*
 * Report carrying a required reason and an optional message that defaults to null.
 */
package net.talsano.core.model

data class PoiReportRequest(val reason: String, val message: String? = null)
