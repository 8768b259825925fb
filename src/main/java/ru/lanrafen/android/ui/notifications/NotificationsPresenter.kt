/*
 * Fetches notification pages from the repository inside BasePresenter's launchDataLoad and routes
 * each page to the attached view. The three public loaders differ only in launchDataLoad flags and
 * in which view callback takes the page. The view is null between onDestroy and the next setView,
 * so results then go nowhere.
 */
package ru.lanrafen.android.ui.notifications

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.domain.entity.notification.Notification

class NotificationsPresenter(
        private val repository: Repository,
        coroutineScope: CoroutineScope
) : BaseNotificationsPresenter(coroutineScope) {

    private var view: NotificationsView? = null

    suspend fun getNotifications(offset: Int, pageSize: Int, onResult: (List<Notification>) -> Unit) {
        val notifications = repository.getNotifications(offset, pageSize)
        // The page is delivered before the empty-view toggle, so callbacks see the data first.
        onResult(notifications)
        if (notifications.isEmpty()) {
            getView()?.showEmptyView()
        } else {
            getView()?.hideEmptyView()

        }
    }


    fun loadNotifications(offset: Int, pageSize: Int) {
        // Only the first load shows progress.
        launchDataLoad(true, false) {
            getNotifications(offset, pageSize) {
                view?.showNotifications(it)
            }
        }
    }

    override fun getView(): NotificationsView? = view

    fun pagingNotifications(offset: Int, pageSize: Int) {
        launchDataLoad(false, false) {
            getNotifications(offset, pageSize) {
                // The end of the list is only found by a page that comes back empty, which costs
                // one extra request.
                if (it.isEmpty()) {
                    view?.showEndOfList()
                } else {
                    view?.showNotifications(it)
                }
            }
        }
    }

    fun refreshNotifications(offset: Int, pageSize: Int) {
        // Refresh stops the refresh spinner; its page goes to appendNotifications, which calls
        // setNotifications on the adapter.
        launchDataLoad(false, true) {
            getNotifications(offset, pageSize) {
                view?.appendNotifications(it)
            }
        }
    }

    fun setView(view: NotificationsView?) {
        this.view = view
    }
}
