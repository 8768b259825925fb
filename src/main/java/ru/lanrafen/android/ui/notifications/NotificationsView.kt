/*
 * Callbacks the notifications presenter uses to hand pages, list end and empty state to its
 * screen.
 */
package ru.lanrafen.android.ui.notifications

import ru.lanrafen.android.domain.entity.notification.Notification

interface NotificationsView {

    fun showNotifications(notifications: List<Notification>)

    fun appendNotifications(notifications: List<Notification>)

    fun showEndOfList()

    fun showEmptyView()

    fun hideEmptyView()
}
