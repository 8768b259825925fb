/*
 * Callbacks through which the presenter pushes posts and list state to the screen.
 */
package ru.lanrafen.android.ui.community.groups.group.posts

import ru.lanrafen.android.domain.entity.groups.Post

interface GroupPostsView {
    fun showPosts(posts: List<Post>)
    fun addPosts(posts: List<Post>)
    fun showEndOfList()
    fun showEmptyView()
    fun hideEmptyView()
}
