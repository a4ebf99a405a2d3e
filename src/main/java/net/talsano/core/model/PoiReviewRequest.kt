/*
 * Review payload with a required integer rating and an optional comment that defaults to null.
 */
package net.talsano.core.model

data class PoiReviewRequest(val rating: Int, val comment: String? = null)
