/*
 * Holds reply text with parent comment and target user ids, both nullable.
 */
package ru.lanrafen.android.domain.entity.comments

data class CommentReplyRequest(
    var parentCommentId: Int?,
    var replyToUserId: Int?,
    var message: String
)
