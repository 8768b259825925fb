/*
 * Fetches task lists from the repository and passes them to a nullable view held by this
 * presenter. Each public method starts its work through the inherited launchDataLoad with its own
 * pair of flags, then calls getTasks. getTasks fetches, keeps six task types, runs the caller's
 * callback and then toggles the empty view. Every view call is skipped while the view is null, so
 * setView must come first for results to appear.
 */
package ru.lanrafen.android.tasks

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.domain.entity.tasks.Task

class TasksPresenter2(private val repository: Repository, scope: CoroutineScope): TasksPresenter(scope) {

    /**
     * Null until setView is called, and null again after setView(null); while it is null, results
     * of running loads are dropped.
     */
    private var view: TasksView? = null

    override fun getView(): TasksView? {
        return view
    }

    fun setView(view: TasksView?) {
        this.view = view
    }

    /*** Методы класса ***/

    fun filterTasks(filter: String, profile: String, query: String, quest: String, level: String, status: String, itemCount: Int, maxInPage: Int) {
        launchDataLoad(true, false) {
            getTasks(true, filter, profile, query, quest, level, status, itemCount, maxInPage) { tasks ->
                view?.displayTasks(tasks)
            }
        }
    }

    /**
     * isSearch only picks the empty view's title, and is passed apart from the flag given to
     * launchDataLoad.
     */
    private suspend fun getTasks(isSearch: Boolean, filter: String, profile: String, query: String, quest: String, level: String, status: String, itemCount: Int, maxInPage: Int, callback: (List<Task>) -> Unit) {

        // The type filter runs after this fetch, so a list can come back shorter than maxInPage
        // even when more tasks exist.
        val tasks = repository.getTasks(filter, profile, query, quest, level, status, itemCount, maxInPage)
        var listTasks: MutableList<Task> = mutableListOf()

        // Keep tasks of the listed types only
        tasks.forEach { task ->
            when (task.type) {
                "PRACTIC", "VIDEO", "TYPING", "HOMEWORK", "BONUS", "BIG_PROJECT" -> {
                    // Any other type, including an unknown one, is dropped without notice.
                    listTasks.add(task)
                }
            }
        }
        // The callback runs before the empty-view toggle, so the view already has the new list
        // when the empty state changes.
        callback(listTasks)
        if (listTasks.isEmpty()) view?.showEmptyView(isSearch) else view?.hideEmptyView()
    }

    fun loadTasks(filter: String, profile: String, query: String, quest: String, level: String, status: String, itemCount: Int, maxInPage: Int) {
        launchDataLoad(true, false) {
            getTasks(false, filter, profile, query, quest, level, status, itemCount, maxInPage) { tasks ->
                view?.updateTasks(tasks)
            }
        }
    }

    fun pagingTasks(filter: String, profile: String, query: String, quest: String, level: String, status: String, itemCount: Int, maxInPage: Int) {
        // Unlike loadTasks, this passes false as the first flag. On an empty page, showEmptyState
        // runs inside the callback, and getTasks then also calls showEmptyView(false).
        launchDataLoad(false, false) {
            getTasks(false, filter, profile, query, quest, level, status, itemCount, maxInPage) { tasks ->
                if (tasks.isEmpty()) {
                    view?.showEmptyState()
                } else {
                    view?.updateTasks(tasks)
                }
            }
        }
    }

    fun refreshTasks(filter: String, profile: String, query: String, quest: String, level: String, status: String, itemCount: Int, maxInPage: Int) {
        // This is the only method that passes true as the second flag.
        launchDataLoad(false, true) {
            getTasks(false, filter, profile, query, quest, level, status, itemCount, maxInPage) { tasks ->
                view?.displayTasks(tasks)
            }
        }
    }

    fun searchTasks(filter: String, profile: String, query: String, quest: String, level: String, status: String, itemCount: Int, maxInPage: Int) {
        // Uses the same flags, isSearch value and display call as filterTasks.
        launchDataLoad(true, false) {
            getTasks(true, filter, profile, query, quest, level, status, itemCount, maxInPage) { tasks ->
                view?.displayTasks(tasks)
            }
        }
    }

}
