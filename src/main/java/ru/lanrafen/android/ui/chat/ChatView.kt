/*
 * Screen contract driven by the chat presenter: it renders the discussion, comments, replies,
 * likes, counts and uploaded images, removes comments, and shows an empty-message error.
 */
package ru.lanrafen.android.ui.chat

import ru.lanrafen.android.domain.entity.comments.Comment
import ru.lanrafen.android.domain.entity.discussions.Discussion
import ru.lanrafen.android.domain.entity.likes.Likes

interface ChatView {
    fun showDiscussion(discussion: Discussion)
    fun showCommentsCount(commentsCount: Int)
    fun showEmptyMessageError()
    fun showComment(comment: Comment)
    fun showReply2(comment: Comment)
    fun showUploadedImage(url: String, fileExtension: String)
    fun showLikes(discussionLikes: Likes)
    fun removeComment(commentId: Int)
    fun showUpdatedComment(comment: Comment)
}
