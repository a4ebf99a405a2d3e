/*
 * Review with a required id and rating; comment, author and created_at may be null.
 */
package net.talsano.core.model

data class PoiReview(
  val id: Long,
  val rating: Int,
  val comment: String? = null,
  val author: String? = null,
  val created_at: String? = null
)
