/*
 * Loads questions from the repository and decides how each result reaches a QuestionsView. Each
 * public loader starts its work through launchDataLoad with its own pair of flags. It then hands
 * the shared private getQuestions a callback that either replaces or appends the list.
 * getQuestions drops entries whose visibilityStatus is DELETED and passes the rest to that
 * callback. It then shows either the content or the no-questions state. The view lives in a
 * nullable field set by setView, so every view call is skipped while it is null.
 */
package ru.lanrafen.android.questions.list

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.domain.entity.questions.Question

class QuestionsPresenter(
    private val repository: Repository,
    scope: CoroutineScope
) : QuestionsBasePresenter(scope) {

    /**
     * Stays null until setView is called and can be set back to null; getView returns it for the
     * base class.
     */
    private var view: QuestionsView? = null

    private suspend fun getQuestions(
        isFiltered: Boolean,
        filter: String,
        query: String,
        task: String,
        quest: String,
        level: String,
        type: String,
        status: String,
        order: String,
        offset: Int,
        limit: Int,
        callback: (List<Question>) -> Unit
    ) {
        // Questions marked as deleted are not shown
        val list = repository.getQuestions(filter, query, task, quest, level, type, status, order, offset, limit)
            .filter { it.visibilityStatus != "DELETED" }
        // The callback runs before the empty check, so an empty result reaches the view twice:
        // once through the callback and once as showNoQuestions.
        callback(list)
        if (list.isEmpty()) {
            view?.showNoQuestions(isFiltered)
        } else {
            view?.showContent()
        }
    }

    fun filterQuestions(
        filter: String,
        query: String,
        task: String,
        quest: String,
        level: String,
        type: String,
        status: String,
        order: String,
        offset: Int,
        limit: Int
    ) {
        launchDataLoad(true, false) {
            // Passing true here is the only way showNoQuestions learns that an empty result came
            // from a filter; the result replaces the shown list.
            getQuestions(true, filter, query, task, quest, level, type, status, order, offset, limit) {
                view?.showQuestions(it)
            }
        }
    }

    fun getQuestions(
        filter: String,
        query: String,
        task: String,
        quest: String,
        level: String,
        type: String,
        status: String,
        order: String,
        offset: Int,
        limit: Int
    ) {
        launchDataLoad(true, false) {
            // Unlike filterQuestions, this appends the result, and an empty result is reported as
            // unfiltered.
            getQuestions(false, filter, query, task, quest, level, type, status, order, offset, limit) {
                view?.appendQuestions(it)
            }
        }
    }

    override fun getView() = view

    fun pagingQuestions(
        filter: String,
        query: String,
        task: String,
        quest: String,
        level: String,
        type: String,
        status: String,
        order: String,
        offset: Int,
        limit: Int
    ) {
        launchDataLoad(false, false) {
            getQuestions(false, filter, query, task, quest, level, type, status, order, offset, limit) {
                // An empty page gives showEmptyState here and then showNoQuestions(false) from
                // getQuestions, in that order.
                if (it.isEmpty()) {
                    view?.showEmptyState()
                } else {
                    view?.appendQuestions(it)
                }
            }
        }
    }

    fun refreshQuestions(
        filter: String,
        query: String,
        task: String,
        quest: String,
        level: String,
        type: String,
        status: String,
        order: String,
        offset: Int,
        limit: Int
    ) {
        // Only this loader passes the flag pair (false, true); the result replaces the shown list.
        launchDataLoad(false, true) {
            getQuestions(false, filter, query, task, quest, level, type, status, order, offset, limit) {
                view?.showQuestions(it)
            }
        }
    }

    fun searchTaskTitles(query: String, limit: Int) {
        launchDataLoad(true, false) {
            // Task titles skip the DELETED filter and the empty check, so the list is passed on
            // unchanged.
            val list = repository.searchTaskTitles(query, limit)
            view?.showTaskTitles(list)
        }
    }

    fun setView(view: QuestionsView?) {
        this.view = view
    }
}
