/*
 * Abstract presenter base that fixes its view type to NotificationView.
 */
package ru.lanrafen.android.ui.notifications.info

import kotlinx.coroutines.CoroutineScope

import ru.lanrafen.android.base.BasePresenter

abstract class BaseNotificationPresenter(scope: CoroutineScope) : BasePresenter<NotificationView>(scope)
