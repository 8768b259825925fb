/*
 * Loads a notification, or the post, question or discussion it refers to, through the repository
 * inside launchDataLoad. Each result goes to whichever view is attached at that moment. Viewing an
 * unread notification also sets it read through the repository.
 */
package ru.lanrafen.android.ui.notifications.info

import kotlinx.coroutines.CoroutineScope

import ru.lanrafen.android.data.Repository

class NotificationPresenter(private val repository: Repository, scope: CoroutineScope) : BaseNotificationPresenter(scope) {

    /**
     * Held until setView(null); every callback uses a null-safe call, so a result that arrives
     * with no view attached is not shown.
     */
    private var view: NotificationView? = null

    fun setView(view: NotificationView?) {
        this.view = view
    }

    override fun getView(): NotificationView? = view

    fun getNotification(notificationId: Int) {
        launchDataLoad(true, false) {
            val notification = repository.getNotification(notificationId)
            view?.showNotification(notification)

            // The notification is shown before the read update, so the view receives the unread
            // state. The local object's isRead is then synced to the value the repository returns.
            if (!notification.isRead) {
                val updatedNotification = repository.updateNotificationReadStatus(notificationId, true)
                notification.isRead = updatedNotification.isRead
            }
        }
    }

    fun getFullPost(postId: Int) {
        launchDataLoad(true, false) {
            val post = repository.getPost(postId)
            view?.showPost(post)
        }
    }

    fun getFullQuestion(questionId: Int) {
        launchDataLoad(true, false) {
            val question = repository.getQuestion(questionId)
            view?.showQuestion(question)
        }
    }

    fun getDiscussionByCommentId(commentId: Int) {
        launchDataLoad(true, false) {
            val discussion = repository.getDiscussionByCommentId(commentId)
            view?.showDiscussion(discussion)
        }
    }

}
