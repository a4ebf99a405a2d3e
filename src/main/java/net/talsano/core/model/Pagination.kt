/*
 * Holds the total count and page numbers describing one page of a paged result.
 */
package net.talsano.core.model

data class Pagination(
    val total: Int,
    val per_page: Int,
    val current_page: Int,
    val last_page: Int
)
