/*
 * Callbacks the comment editor's presenter uses to finish with a comment, insert an uploaded image
 * tag or report empty text.
 */
package ru.lanrafen.android.ui.discussions.comments.add

import ru.lanrafen.android.domain.entity.comments.Comment

interface CommentAddView {

    fun finishWithNewComment(comment: Comment)
    fun finishWithEditedComment(comment: Comment)
    fun insertImageTag(imageKey:String, imageExtension:String)
    fun showEmptyReplyError()

}
