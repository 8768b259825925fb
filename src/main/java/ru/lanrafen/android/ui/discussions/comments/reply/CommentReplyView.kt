/*
 * Callbacks a reply presenter can make on its screen: an empty-reply error, an image tag, or
 * finishing.
 */
package ru.lanrafen.android.ui.discussions.comments.reply

import ru.lanrafen.android.domain.entity.comments.Comment

interface CommentReplyView {
    fun showEmptyReplyError()
    fun insertImageTag(imageKey: String, imageExtension: String)
    fun finishWithComment(comment: Comment)
}
