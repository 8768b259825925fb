/*
 * Loads bookmarked tasks from the repository in four modes and reports them to whichever TasksView
 * is attached. getBookmarks and pagingBookmarks append results, and in paging an empty page
 * signals the end of the list. refreshBookmarks and searchBookmarks replace the list instead.
 */
package ru.lanrafen.android.ui.bookmarks.tasks

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.domain.entity.tasks.Task

class BookmarksTasksPresenter(
    private val repository: Repository,
    scope: CoroutineScope,
) : BasePresenter(scope) {

    /**
     * This is null between detach and attach, and every callback goes through a safe call, so
     * results arriving then are dropped.
     */
    private var view: TasksView? = null

    override fun getView(): TasksView? {
        return view
    }

    fun attachView(view: TasksView?) {
        this.view = view
    }

    fun getBookmarks(query: String, offset: Int, pageSize: Int) {
        launchDataLoad(true, false) {
            getBookmarksTasks(false, query, offset, pageSize) { view?.appendTasks(it) }
        }
    }

    fun pagingBookmarks(query: String, offset: Int, pageSize: Int) {
        launchDataLoad(false, false) {
            getBookmarksTasks(false, query, offset, pageSize) {
                if (it.isEmpty()) view?.showEndOfList() else view?.appendTasks(it)
            }
        }
    }

    fun refreshBookmarks(query: String, offset: Int, pageSize: Int) {
        launchDataLoad(false, true) {
            getBookmarksTasks(false, query, offset, pageSize) { view?.setTasks(it) }
        }
    }

    fun searchBookmarks(query: String, offset: Int, pageSize: Int) {
        launchDataLoad(true, false) {
            getBookmarksTasks(true, query, offset, pageSize) { view?.setTasks(it) }
        }
    }

    /**
     * Delivers the page before toggling the empty view, so the fragment sees showEndOfList ahead
     * of showEmptyView. isSearch is passed only to showEmptyView.
     */
    private suspend fun getBookmarksTasks(
        isSearch: Boolean,
        query: String,
        offset: Int,
        pageSize: Int,
        onLoaded: (List<Task>) -> Unit,
    ) {
        val tasks = repository.getBookmarksTasks(query, offset, pageSize).map { it.entity }

        onLoaded(tasks)

        if (tasks.isEmpty()) view?.showEmptyView(isSearch) else view?.hideEmptyView()
    }
}
