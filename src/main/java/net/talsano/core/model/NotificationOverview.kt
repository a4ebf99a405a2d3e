/*
 * Holds personal and public notification lists with their counts; every field has a default, so
 * NotificationOverview() stands for no notifications.
 */
package net.talsano.core.model

data class NotificationOverview(
    val items: List<AppNotification> = emptyList(),
    val recent_unread: List<AppNotification> = emptyList(),
    val unread_count: Int = 0,
    val public_items: List<AppNotification> = emptyList(),
    val recent_public: List<AppNotification> = emptyList(),
    val public_count: Int = 0
)
