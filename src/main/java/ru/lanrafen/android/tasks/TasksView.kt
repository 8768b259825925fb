/*
 * Defines the callbacks a tasks presenter uses to show, refresh or replace the task list and the
 * empty placeholder.
 */
package ru.lanrafen.android.tasks

import ru.lanrafen.android.domain.entity.tasks.Task

interface TasksView {
    fun showEmptyView(isSearch: Boolean)
    fun showEmptyState()
    fun hideEmptyView()
    fun displayTasks(tasks: List<Task>)
    fun updateTasks(tasks: List<Task>)
}
