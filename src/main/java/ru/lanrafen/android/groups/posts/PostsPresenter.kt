/*
 * Fetches posts from the repository and sends them to an attached view. Each public method starts
 * its work through the base class's launchDataLoad with its own pair of flags. Each one then runs
 * the shared loadPosts, which fetches the posts, passes the list to a method-specific callback and
 * then shows or hides the empty view. Every view call is null-safe, so results that arrive while
 * no view is set are dropped.
 */
package ru.lanrafen.android.groups.posts

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.domain.entity.groups.Post

/**
 * Презентер группы постов
 */
class PostsPresenter(private val repository: Repository, scope: CoroutineScope) :
    BasePostsPresenter(scope) {

    /**
     * Set only by setView, and null until it is called.
     */
    private var view: PostsView? = null

    fun filterPosts(filter: String, query: String, groupType: String, order: String, offset: Int,
                    limit: Int) {
        launchDataLoad(true, false) {
            loadPosts(true, filter, query, groupType, order, offset, limit) { posts ->
                getView()?.appendPosts(posts)
            }
        }
    }

    private suspend fun loadPosts(showEmpty: Boolean, filter: String, query: String, groupType: String,
                                  order: String, offset: Int,
                                  limit: Int, onLoad: (List<Post>) -> Unit) {
        repository.getPosts(filter, query, groupType, order, offset, limit).apply {
            onLoad(this)
            // The empty view changes only after onLoad has run. With showEmpty false, an empty
            // result passes false to setEmptyVisible.
            when (this.isEmpty()) {
                true -> getView()?.setEmptyVisible(showEmpty)
                false -> getView()?.hideEmptyView()
            }
        }
    }

    /**
     * Same flags as filterPosts, but it replaces the posts through setPosts and never asks for the
     * empty view.
     */
    fun getPosts(filter: String, query: String, groupType: String, order: String, offset: Int,
                 limit: Int) {
        launchDataLoad(true, false) {
            loadPosts(false, filter, query, groupType, order, offset, limit) { posts ->
                getView()?.setPosts(posts)
            }
        }
    }

    override fun getView(): PostsView? = view

    fun pagingPosts(filter: String, query: String, groupType: String, order: String, offset: Int,
                    limit: Int) {
        launchDataLoad(false, false) {
            loadPosts(false, filter, query, groupType, order, offset, limit) { posts ->
                when (posts.isEmpty()) {
                    // An empty page signals the end of the list instead of setting posts.
                    // loadPosts still passes false to setEmptyVisible afterwards.
                    true -> getView()?.onEndOfList()
                    false -> getView()?.setPosts(posts)
                }
            }
        }
    }

    fun refreshPosts(filter: String, query: String, groupType: String, order: String, offset: Int,
                     limit: Int) {
        // This is the only caller that passes true as the second flag.
        launchDataLoad(false, true) {
            loadPosts(false, filter, query, groupType, order, offset, limit) { posts ->
                getView()?.appendPosts(posts)
            }
        }
    }

    fun searchPosts(filter: String, query: String, groupType: String, order: String, offset: Int,
                    limit: Int) {
        launchDataLoad(true, false) {
            loadPosts(true, filter, query, groupType, order, offset, limit) { posts ->
                getView()?.appendPosts(posts)
            }
        }
    }

    fun setView(view: PostsView?) {
        this.view = view
    }
}
