/*
 * Presenter base for the tasks screen, bound to TasksView and a coroutine scope.
 */
package ru.lanrafen.android.tasks

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

abstract class TasksPresenter(scope: CoroutineScope) : BasePresenter<TasksView>(scope)
