/*
 * Calls a presenter makes to toggle loading state and to replace or append comments.
 */
package ru.lanrafen.android.ui.discussions.comments

import ru.lanrafen.android.domain.entity.comments.Comment

interface CommentsView {
    fun hideLoading()
    fun addComments(comments: List<Comment>)
    fun showLoading()
    fun setComments(comments: List<Comment>)
}
