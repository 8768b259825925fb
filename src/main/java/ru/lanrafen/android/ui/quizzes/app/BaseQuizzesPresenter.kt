/*
 * Abstract presenter base binding its view type to QuizzesView.
 */
package ru.lanrafen.android.ui.quizzes.app

import kotlinx.coroutines.CoroutineScope

import ru.lanrafen.android.base.BasePresenter

abstract class BaseQuizzesPresenter(scope: CoroutineScope) : BasePresenter<QuizzesView>(scope)
