/*
 * Loads pages of bookmarked forum questions from the repository and pushes them to an attached
 * view. Each of the four public loaders starts launchDataLoad with its own pair of flags and calls
 * one shared helper; they differ only in the isSearch flag and in whether the page is shown or
 * appended. The helper maps each repository item to its entity, hands the list to the loader's
 * callback, then toggles the empty view. The view is set through setView and may be null, so every
 * view call is skipped while detached.
 */
package ru.lanrafen.android.ui.bookmarks.questions.forum

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.domain.entity.forum.ForumQuestion

class BookmarksForumQuestionsPresenter(
    private val repository: Repository,
    scope: CoroutineScope,
) : BaseSearchPresenter(scope) {

    /**
     * Stays null until setView is called.
     */
    private var view: BookmarkSearchView? = null

    override fun getView(): BookmarkSearchView? = view

    fun setView(view: BookmarkSearchView?) {
        this.view = view
    }

    fun getBookmarks(query: String, pageNumber: Int, pageSize: Int) {
        // Replaces the shown list, so an empty page is passed to showQuestions as an empty list.
        launchDataLoad(true, false) {
            getBookmarksForumQuestions(
                isSearch = false,
                query = query,
                pageNumber = pageNumber,
                pageSize = pageSize,
                onResult = { getView()?.showQuestions(it) }
            )
        }
    }

    fun searchBookmarks(query: String, pageNumber: Int, pageSize: Int) {
        launchDataLoad(true, false) {
            // Passes isSearch as true, so an empty page shows the empty view in its search form.
            getBookmarksForumQuestions(
                isSearch = true,
                query = query,
                pageNumber = pageNumber,
                pageSize = pageSize,
                onResult = { getView()?.appendQuestions(it) }
            )
        }
    }

    fun refreshBookmarks(query: String, pageNumber: Int, pageSize: Int) {
        // This is the only loader that ends the refresh. It shows no progress and appends the page.
        launchDataLoad(false, true) {
            getBookmarksForumQuestions(
                isSearch = false,
                query = query,
                pageNumber = pageNumber,
                pageSize = pageSize,
                onResult = { getView()?.appendQuestions(it) }
            )
        }
    }

    /**
     * Unlike the other loaders, this replaces the shown results instead of appending, and clears
     * them on an empty page. It shows no progress.
     */
    fun pagingBookmarks(query: String, pageNumber: Int, pageSize: Int) {
        launchDataLoad(false, false) {
            // With an empty page the view gets clearResults and then showEmptyView(false) from the
            // helper.
            getBookmarksForumQuestions(
                isSearch = false,
                query = query,
                pageNumber = pageNumber,
                pageSize = pageSize,
                onResult = {
                    if (it.isNotEmpty())
                        getView()?.showQuestions(it)
                    else
                        getView()?.clearResults()
                }
            )
        }
    }

    // Loads bookmarked questions, hands them to onResult and toggles the empty view.
    private suspend fun getBookmarksForumQuestions(
        isSearch: Boolean,
        query: String,
        pageNumber: Int,
        pageSize: Int,
        onResult: (List<ForumQuestion>) -> Unit
    ) {
        repository
            .getBookmarksForumQuestions(query, pageNumber, pageSize)
            .map { it.entity }
            .also {
                // The callback runs before the empty-view toggle, so results are updated before
                // the empty view is shown or hidden.
                onResult(it)
                if (it.isEmpty())
                    getView()?.showEmptyView(isSearch)
                else
                    getView()?.hideEmptyView()
            }
    }
}
