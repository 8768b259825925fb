/*
 * Presenter base type for the questions list that binds BasePresenter to QuestionsView and passes
 * the coroutine scope on to it.
 */
package ru.lanrafen.android.questions.list

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

abstract class QuestionsBasePresenter(scope: CoroutineScope) : BasePresenter<QuestionsView>(scope)
