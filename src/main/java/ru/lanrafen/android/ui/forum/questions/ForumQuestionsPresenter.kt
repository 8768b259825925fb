/*
 * Fetches pages of forum questions from the repository for the first load, paging, refresh and
 * search, drops deleted entries, and hands the rest to an attached view. Each public method starts
 * a job through launchDataLoad with its own pair of flags and runs the shared loader. The loader
 * passes results through a callback, then switches the empty state. Every view call is null-safe,
 * so without setView the results reach no one.
 */
package ru.lanrafen.android.ui.forum.questions

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.domain.entity.forum.ForumQuestion

class ForumQuestionsPresenter(
    private val repository: Repository,
    scope: CoroutineScope
) : BaseForumPresenter(scope) {

    /**
     * Nullable so that setView(null) detaches the view and later loads skip every view call.
     */
    private var view: ForumView? = null

    fun setView(view: ForumView?) {
        this.view = view
    }

    override fun getView(): ForumView? = view

    /**
     * onResult runs before the empty-state check, so the view receives the list first. isSearch
     * only chooses which empty state is shown. A page holding only deleted items counts as empty.
     */
    private suspend fun loadForumQuestions(
        isSearch: Boolean,
        filter: String,
        query: String,
        order: String,
        offset: Int,
        limit: Int,
        onResult: (List<ForumQuestion>) -> Unit
    ) {
        val questions = repository.getForumQuestions(filter, query, order, offset, limit)
        // Deleted questions are never shown
        val filteredQuestions = questions.filter { it.visibilityStatus != "DELETED" }
        onResult(filteredQuestions)

        if (filteredQuestions.isEmpty()) {
            getView()?.showEmptyState(isSearch)
        } else {
            getView()?.hideEmptyView()
        }
    }

    /**
     * Same loader and callback as refresh. Only the flags passed to launchDataLoad differ.
     */
    fun getForumQuestions(filter: String, query: String, order: String, offset: Int, limit: Int) {
        launchDataLoad(true, false) {
            // The first page replaces what the tab holds: a question asked on another tab may be listed already.
            loadForumQuestions(false, filter, query, order, offset, limit) { questions ->
                getView()?.addQuestions(questions)
            }
        }
    }

    /**
     * An empty page signals the end of the list instead of being appended. The shared loader still
     * calls showEmptyState(false) in that case.
     */
    fun pagingForumQuestions(filter: String, query: String, order: String, offset: Int, limit: Int) {
        launchDataLoad(false, false) {
            loadForumQuestions(false, filter, query, order, offset, limit) { questions ->
                if (questions.isEmpty()) {
                    getView()?.onEndReached()
                } else {
                    getView()?.showQuestions(questions)
                }
            }
        }
    }

    fun refreshForumQuestions(filter: String, query: String, order: String, offset: Int, limit: Int) {
        launchDataLoad(false, true) {
            loadForumQuestions(false, filter, query, order, offset, limit) { questions ->
                getView()?.addQuestions(questions)
            }
        }
    }

    /**
     * This is the only caller passing isSearch true, so an empty result shows the search variant
     * of the empty state.
     */
    fun searchForumQuestions(filter: String, query: String, order: String, offset: Int, limit: Int) {
        launchDataLoad(true, false) {
            loadForumQuestions(true, filter, query, order, offset, limit) { questions ->
                getView()?.addQuestions(questions)
            }
        }
    }
}
