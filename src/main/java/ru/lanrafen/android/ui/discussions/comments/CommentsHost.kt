/*
 * Activity-side callbacks the comments fragment reaches by casting its activity.
 */
package ru.lanrafen.android.ui.discussions.comments

import ru.lanrafen.android.domain.entity.comments.Comment

interface CommentsHost {
    fun setRefreshing(refreshing: Boolean)
    fun getTotalCount(): Int
    fun showReply(comment: Comment)
}
