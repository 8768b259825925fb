/*
 * Loads bookmarked lectures from the repository one page at a time and hands them to whatever view
 * is attached through setView. Each public method starts a load through launchDataLoad with its
 * own progress and refresh flags. The lecture-list loads go through getBookmarksLectures, which
 * passes the page to a method-specific callback and then sets the empty state. View calls use safe
 * calls, so results that arrive after setView(null) are dropped.
 */
package ru.lanrafen.android.ui.bookmarks.lectures

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.domain.entity.lectures.Lecture

internal class BookmarksLecturesPresenter constructor(
    private val repository: Repository,
    presenterScope: CoroutineScope,
) : BookmarksBasePresenter(presenterScope) {
    /**
     * Stays null until setView is called, and it can be set back to null.
     */
    private var view: BookmarksView? = null

    fun getBookmarks(query: String, offset: Int, limit: Int) {
        launchDataLoad(showProgress = true, showRefresh = false, block = {
            getBookmarksLectures(restart = false, query, offset, limit) { lectures ->
                getView()?.showLectures(lectures)
            }
        })
    }

    private suspend fun getBookmarksLectures(
        restart: Boolean,
        query: String,
        offset: Int,
        limit: Int,
        callback: (List<Lecture>) -> Unit,
    ) {
        val bookmarksLectures = repository.getBookmarksLectures(query, offset, limit)
        val lectures = mutableListOf<Lecture>()
        // Each bookmark is unwrapped to its entity, and the repository's order is kept.
        for (bookmarkLecture in bookmarksLectures) {
            lectures.add(bookmarkLecture.entity)
        }
        // The callback runs before the empty check. An empty page therefore reaches the callback
        // first (paging turns it into showEndOfList) and then also triggers showEmptyState.
        callback(lectures)

        // Only searchBookmarks passes restart = true. This lets the view tell an empty search
        // apart from other empty loads.
        if (lectures.isEmpty()) {
            getView()?.showEmptyState(restart)
        } else {
            getView()?.hideEmptyState()
        }
    }

    fun getFullLecture(key: String) {
        launchDataLoad(showProgress = true, showRefresh = false, block = {
            val lecture = repository.getLecture(key)
            getView()?.openLecture(lecture)
        })
    }

    override fun getView(): BookmarksView? = view

    fun pagingBookmarks(query: String, offset: Int, limit: Int) {
        launchDataLoad(
            showProgress = false,
            showRefresh = false,
            block = {
                getBookmarksLectures(restart = false, query, offset, limit) {
                    // An empty page means no bookmarks exist past this offset.
                    if (it.isEmpty()) {
                        getView()?.showEndOfList()
                    } else {
                        getView()?.showLectures(it)
                    }
                }
            },
        )
    }

    /**
     * The only caller with showRefresh = true. Results go through appendLectures, not
     * showLectures.
     */
    fun refreshBookmarks(query: String, offset: Int, limit: Int) {
        launchDataLoad(
            showProgress = false,
            showRefresh = true,
            block = {
                getBookmarksLectures(restart = false, query, offset, limit) {
                    getView()?.appendLectures(it)
                }
            },
        )
    }

    fun searchBookmarks(query: String, offset: Int, limit: Int) {
        launchDataLoad(
            showProgress = true,
            showRefresh = false,
            block = {
                getBookmarksLectures(restart = true, query, offset, limit) {
                    getView()?.appendLectures(it)
                }
            },
        )
    }

    fun setView(view: BookmarksView?) {
        this.view = view
    }
}
