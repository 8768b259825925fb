/*
 * Callbacks through which NotificationPresenter delivers a loaded notification, post, question or
 * discussion to the screen.
 */
package ru.lanrafen.android.ui.notifications.info

import ru.lanrafen.android.domain.entity.discussions.Discussion
import ru.lanrafen.android.domain.entity.groups.Post
import ru.lanrafen.android.domain.entity.notification.Notification
import ru.lanrafen.android.domain.entity.questions.Question

interface NotificationView {

    fun showDiscussion(discussion: Discussion)

    fun showPost(post: Post)

    fun showQuestion(question: Question)

    fun showNotification(notification: Notification)
}
