/*
 * Wraps a list of AppNotification items, which is empty when none are supplied.
 */
package net.talsano.core.model

data class PublicNotificationFeed(val items: List<AppNotification> = emptyList())
