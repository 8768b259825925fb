/*
 * Callbacks a bookmarks presenter calls to drive the lecture list: the empty state, the end of the
 * list, delivering lectures and opening one.
 */
package ru.lanrafen.android.ui.bookmarks.lectures

import ru.lanrafen.android.domain.entity.lectures.Lecture

interface BookmarksView {
    fun showEmptyState(show: Boolean)
    fun showEndOfList()
    fun hideEmptyState()
    fun showLectures(list: List<Lecture>)
    fun appendLectures(list: List<Lecture>)
    fun openLecture(lecture: Lecture)
}
