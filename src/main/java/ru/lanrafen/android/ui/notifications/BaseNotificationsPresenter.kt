/*
 * Presenter base typing BasePresenter to NotificationsView, passing the coroutine scope through.
 */
package ru.lanrafen.android.ui.notifications

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

abstract class BaseNotificationsPresenter(coroutineScope: CoroutineScope) : BasePresenter<NotificationsView>(coroutineScope)
