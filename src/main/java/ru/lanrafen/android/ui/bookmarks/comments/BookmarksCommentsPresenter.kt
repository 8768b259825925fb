/*
 * Loads bookmarked comments page by page from a repository, pushes them to an optional view, and
 * opens the discussion for a chosen comment. Each public loader runs its work inside the base
 * class's launchDataLoad with its own pair of flags. The loaders fetch through one shared helper,
 * which maps responses to comments, hands them to a caller-specific callback, then toggles the
 * empty view. A view must be attached with setView; while it is null, results are dropped.
 */
package ru.lanrafen.android.ui.bookmarks.comments

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.domain.entity.bookmark.BookmarkComment
import ru.lanrafen.android.domain.entity.bookmark.BookmarkCommentResponse
import ru.lanrafen.android.domain.entity.discussions.Discussion

class BookmarksCommentsPresenter(
    private val repository: Repository,
    scope: CoroutineScope
) : BookmarkCommentsBasePresenter(scope) {

    /**
     * Nullable so that results arriving after the view is cleared are discarded by the safe calls.
     */
    private var view: BookmarkCommentsView? = null

    override fun getView() = view

    fun setView(view: BookmarkCommentsView?) {
        this.view = view
    }

    fun loadBookmarks(query: String, from: Int, count: Int) {
        launchDataLoad(true, false) {
            getBookmarksComments(false, query, from, count) { comments ->
                view?.setComments(comments)
            }
        }
    }

    // The callback receives the loaded page before the empty state is updated.
    private suspend fun getBookmarksComments(
        isSearch: Boolean,
        query: String,
        from: Int,
        count: Int,
        onLoaded: (List<BookmarkComment>) -> Unit
    ) {
        // Each response is reduced to its bookmarkComment, so an empty response list yields an
        // empty page.
        val comments = repository.getBookmarksComments(query, from, count)
            .map(BookmarkCommentResponse::bookmarkComment)
        onLoaded(comments)
        // Decided from this fetched page alone, not from comments already shown.
        if (comments.isEmpty()) {
            view?.showEmptyView(isSearch)
        } else {
            view?.hideEmptyView()
        }
    }

    fun loadDiscussion(comment: BookmarkComment) {
        launchDataLoad(true, false) {
            // The discussion is looked up by the comment's id, and the comment itself is passed to
            // the view along with it.
            val discussion: Discussion = repository.getDiscussionByCommentId(comment.id)
            view?.openDiscussion(comment, discussion)
        }
    }

    /**
     * An empty page sends showEndOfList instead of setComments.
     */
    fun loadNextPage(query: String, from: Int, count: Int) {
        launchDataLoad(false, false) {
            getBookmarksComments(false, query, from, count) { comments ->
                if (comments.isEmpty()) {
                    view?.showEndOfList()
                } else {
                    view?.setComments(comments)
                }
            }
        }
    }

    fun refreshBookmarks(query: String, from: Int, count: Int) {
        launchDataLoad(false, true) {
            getBookmarksComments(false, query, from, count) { comments ->
                view?.appendComments(comments)
            }
        }
    }

    /**
     * This is the only caller that passes isSearch as true, so showEmptyView receives true only
     * for searches.
     */
    fun searchBookmarks(query: String, from: Int, count: Int) {
        launchDataLoad(true, false) {
            getBookmarksComments(true, query, from, count) { comments ->
                view?.appendComments(comments)
            }
        }
    }
}
