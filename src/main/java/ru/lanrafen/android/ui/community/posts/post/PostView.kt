/*
 * Callbacks a post screen implements so a presenter can push into it the post, its discussion,
 * like and comment counts, bookmark state, a position value and an added group member.
 */
package ru.lanrafen.android.ui.community.posts.post

import ru.lanrafen.android.domain.entity.discussions.Discussion
import ru.lanrafen.android.domain.entity.groups.GroupMember
import ru.lanrafen.android.domain.entity.groups.Post

interface PostView {
    fun showPost(post: Post)
    fun showPosition(id: Int)
    fun showCommentsCount(count: Int)
    fun showCommentsAndLikes(commentsCount: Int, likesCount: Int)
    fun showLikesEmpty()
    fun showLikesCount(count: Int)
    fun showLikesStatus(status: String)
    fun showBookmarked()
    fun showBookmarkSaved()
    fun showNotBookmarked()
    fun showBookmarkRemoved()
    fun showDiscussion(data: Discussion)
    fun showMemberAdded(memberData: GroupMember)
}
