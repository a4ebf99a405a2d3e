/*
 * Holds an id that defaults to 0 and a screenshot_url that defaults to null.
 */
package net.talsano.core.model

data class BetaIssueResult(
    val id: Long = 0,
    val screenshot_url: String? = null,
)
