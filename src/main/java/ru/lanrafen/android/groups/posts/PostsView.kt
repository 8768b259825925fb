/*
 * Callbacks that a BasePresenter<PostsView> uses to fill the posts list and toggle its empty view.
 */
package ru.lanrafen.android.groups.posts

import ru.lanrafen.android.domain.entity.groups.Post

interface PostsView {

    fun setPosts(posts: List<Post>)

    fun onEndOfList()

    fun appendPosts(posts: List<Post>)

    fun hideEmptyView()

    fun setEmptyVisible(empty: Boolean)
}
