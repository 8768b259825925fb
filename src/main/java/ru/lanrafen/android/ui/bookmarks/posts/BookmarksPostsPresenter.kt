/*
 * Loads bookmarked posts from the repository and pushes them to a nullable view, which setView
 * attaches or detaches. Each public method runs inside launchDataLoad with its own pair of flags.
 * Every list load goes through getBookmarksPosts and differs only in the callback that appends the
 * posts, replaces them or marks the end of the list.
 */
package ru.lanrafen.android.ui.bookmarks.posts

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.domain.entity.groups.Post

class BookmarksPostsPresenter(
    private val repository: Repository,
    scope: CoroutineScope,
) : BookmarksBasePresenter(scope) {

    private var view: BookmarksView? = null

    override fun getView() = view

    fun setView(view: BookmarksView?) {
        this.view = view
    }

    fun getBookmarks(query: String, offset: Int, limit: Int) {
        launchDataLoad(true, false) {
            getBookmarksPosts(false, query, offset, limit) { posts ->
                view?.addPosts(posts)
            }
        }
    }

    internal suspend fun getBookmarksPosts(
        isEmptyResultTriggered: Boolean,
        query: String,
        offset: Int,
        limit: Int,
        addSource: (posts: List<Post>) -> Unit
    ) {
        // Each bookmark's entity is changed in place: it takes the bookmark's likes and comment
        // count, and its description is overwritten with its content.
        val posts = repository.getBookmarksPosts(query, offset, limit).map { bookmark ->
            bookmark.entity.also { post ->
                post.likes = bookmark.likesInfo
                post.commentsCount = bookmark.commentsCount
                post.description = post.content
            }
        }
        // The callback runs before the empty check, so an empty paging page shows the end of the
        // list and then also calls showEmpty.
        addSource(posts)
        if (posts.isEmpty()) view?.showEmpty(isEmptyResultTriggered) else view?.hideEmpty()
    }

    fun getFullPost(id: Int) {
        launchDataLoad(true, false) {
            repository.getPost(id).let { view?.openPost(it) }
        }
    }

    fun pagingBookmarks(query: String, offset: Int, limit: Int) {
        launchDataLoad(false, false) {
            getBookmarksPosts(false, query, offset, limit) { posts ->
                if (posts.isEmpty()) view?.showEndOfList()
                else view?.addPosts(posts)
            }
        }
    }

    fun refreshBookmarks(query: String, offset: Int, limit: Int) {
        launchDataLoad(false, true) {
            getBookmarksPosts(false, query, offset, limit) { posts ->
                view?.replacePosts(posts)
            }
        }
    }

    fun searchBookmarks(query: String, offset: Int, limit: Int) {
        launchDataLoad(true, false) {
            // Only search passes true, so showEmpty gets true only for an empty search result.
            getBookmarksPosts(true, query, offset, limit) { posts ->
                view?.replacePosts(posts)
            }
        }
    }
}
