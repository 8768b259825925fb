/*
 * Fetches bookmarked questions from the repository one page at a time and passes them to an
 * optional view through four public entry points. Each entry point runs its work inside the base
 * class's launchDataLoad with its own pair of flags. The shared helper merges each bookmark's
 * counters into its question, hands the list to a view callback and then toggles the empty state.
 * While no view is set, every view call is skipped.
 */
package ru.lanrafen.android.ui.bookmarks.questions

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.domain.entity.bookmark.BookmarkQuestion
import ru.lanrafen.android.domain.entity.questions.Question

class BookmarksQuestionsPresenter(
    private val repository: Repository,
    scope: CoroutineScope
) : BookmarksPresenterBase(scope) {
    private var view: BookmarksView? = null


    /**
     * Passing null detaches the view.
     */
    fun setView(view: BookmarksView?) {
        this.view = view
    }

    override fun getView(): BookmarksView? {
        return view
    }

    fun getBookmarks(query: String, offset: Int, limit: Int) {
        launchDataLoad(true, false) {
            getBookmarksQuestions(false, query, offset, limit) { getView()?.appendQuestions(it) }
        }
    }

    fun pagingBookmarks(query: String, offset: Int, limit: Int) {
        launchDataLoad(false, false) {
            getBookmarksQuestions(false, query, offset, limit) {
                // An empty page is not appended; the view ends paging instead, and the helper
                // still reports the empty state.
                if (it.isEmpty()) {
                    getView()?.showEndOfList()
                } else {
                    getView()?.appendQuestions(it)
                }
            }
        }
    }

    fun refreshBookmarks(query: String, offset: Int, limit: Int) {
        launchDataLoad(false, true) {
            // Unlike the first load, the result goes to showQuestions rather than appendQuestions.
            getBookmarksQuestions(false, query, offset, limit) { getView()?.showQuestions(it) }
        }
    }

    fun searchBookmarks(query: String, offset: Int, limit: Int) {
        launchDataLoad(true, false) {
            // Only search passes true, so an empty result is reported to showEmptyState as a
            // search result.
            getBookmarksQuestions(true, query, offset, limit) { getView()?.showQuestions(it) }
        }
    }

    private suspend fun getBookmarksQuestions(
        showEmptySearchResult: Boolean, query: String, offset: Int,
        limit: Int,
        callback: (List<Question>) -> Unit
    ) {
        var listQuestions: MutableList<Question> = mutableListOf()
        val dtoQuestions: List<BookmarkQuestion> =
            repository.getBookmarksQuestions(query, offset, limit)
        dtoQuestions.forEach {
            // The entity object itself is mutated, so the counters travel with the question.
            val question = it.entity
            question.likes = it.likesInfo
            question.commentsCount = it.commentsCount
            listQuestions.add(question)
        }
        // The callback runs before the empty-state toggle, so the view receives the list first.
        callback(listQuestions)
        if (listQuestions.isEmpty())
            getView()?.showEmptyState(showEmptySearchResult)
        else
            getView()?.hideEmptyState()
    }
}
