/*
 * Wraps a single read flag, which stays false unless set.
 */
package net.talsano.core.model

data class NotificationsReadResult(
    val read: Boolean = false
)
