/*
 * Callbacks the bookmarks presenter uses to drive the list: paging end, empty state, post updates,
 * opening.
 */
package ru.lanrafen.android.ui.bookmarks.posts

import ru.lanrafen.android.domain.entity.groups.Post

interface BookmarksView {
    fun showEndOfList()
    fun showEmpty(show: Boolean)
    fun addPosts(posts: List<Post>)
    fun hideEmpty()
    fun replacePosts(posts: List<Post>)
    fun openPost(post: Post)
}
