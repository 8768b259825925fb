/*
 * Narrows BasePresenter to TaskTypingView, forwarding the given coroutine scope unchanged.
 */
package ru.lanrafen.android.ui.tasks.typing

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

abstract class TaskTypingBasePresenter(scope: CoroutineScope) :
    BasePresenter<TaskTypingView>(scope)
