/*
 * Callbacks through which the bookmarks presenter pushes loaded tasks and list states to the
 * screen.
 */
package ru.lanrafen.android.ui.bookmarks.tasks

import ru.lanrafen.android.domain.entity.tasks.Task

interface TasksView {
    fun showEndOfList()
    fun showEmptyView(isSearch: Boolean)
    fun appendTasks(tasks: List<Task>)
    fun hideEmptyView()
    fun setTasks(tasks: List<Task>)
}
