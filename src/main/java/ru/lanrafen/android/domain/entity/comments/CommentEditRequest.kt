/*
 * Holds a comment id with its new message and visibility status.
 */
package ru.lanrafen.android.domain.entity.comments

data class CommentEditRequest(
    var id: Int,
    var message: String,
    var visibilityStatus: String
)
