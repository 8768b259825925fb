/*
 * Abstract presenter base bound to TaskVideoView, taking the coroutine scope.
 */
package ru.lanrafen.android.ui.tasks.video

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

abstract class TaskVideoBasePresenter(scope: CoroutineScope) : BasePresenter<TaskVideoView>(scope)
