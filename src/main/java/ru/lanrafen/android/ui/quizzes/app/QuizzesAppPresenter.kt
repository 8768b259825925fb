/*
 * Loads quizzes from the repository inside coroutines started by launchDataLoad from
 * BaseQuizzesPresenter, and passes the results to the attached QuizzesView. Each public method
 * routes through the private getQuizzes. The methods differ only in the launchDataLoad flags, the
 * searching flag and whether results are appended (showFinishedQuizzes) or replace the list
 * (showAvailableQuizzes).
 */
package ru.lanrafen.android.ui.quizzes.app

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.domain.entity.quiz.Quiz

class QuizzesAppPresenter(
        private val repository: Repository,
        scope: CoroutineScope
) : BaseQuizzesPresenter(scope) {

    /**
     * This is null until setView is called; while it is null, results and empty-state calls are
     * silently dropped.
     */
    private var view: QuizzesView? = null

    override fun getView() = view

    fun setView(view: QuizzesView?) {
        this.view = view
    }

    /**
     * Refresh replaces the list; it uses launchDataLoad(false, true) where the other requests use
     * (true, false).
     */
    fun refreshQuizzes(query: String, status: String, quest: String, level: String) {
        launchDataLoad(false, true) {
            getQuizzes(searching = false, query = query, status = status, quest = quest, level = level) {
                view?.showAvailableQuizzes(it)
            }
        }
    }

    fun getQuizzes(query: String, status: String, quest: String, level: String) {
        launchDataLoad(true, false) {
            getQuizzes(searching = false, query = query, status = status, quest = quest, level = level) {
                // This is the initial load; the fragment appends these results to whatever the
                // adapter already holds.
                view?.showFinishedQuizzes(it)
            }
        }
    }

    fun searchQuizzes(query: String, status: String, quest: String, level: String) {
        launchDataLoad(true, false) {
            // searching = true only changes which empty-view title appears when the result is
            // empty.
            getQuizzes(searching = true, query = query, status = status, quest = quest, level = level) {
                view?.showAvailableQuizzes(it)
            }
        }
    }

    fun filterQuizzes(query: String, status: String, quest: String, level: String) {
        launchDataLoad(true, false) {
            // This is the same request as searchQuizzes; the fragment calls it from the filter
            // dialog's apply and reset.
            getQuizzes(searching = true, query = query, status = status, quest = quest, level = level) {
                view?.showAvailableQuizzes(it)
            }
        }
    }

    private suspend fun getQuizzes(searching: Boolean, query: String, status: String,
                                   quest: String, level: String, onLoaded: (List<Quiz>) -> Unit) {
        repository.getQuizzes(query = query, status = status, quest = quest, level = level).also {
            // The list is delivered before the empty view is toggled; for example, an empty search
            // result first clears the list through showAvailableQuizzes(empty) and then calls
            // showEmptyView(true).
            onLoaded(it)
            if (it.isEmpty()) view?.showEmptyView(searching)
            else view?.hideEmptyView()
        }
    }
}
