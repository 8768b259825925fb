/*
 * Declares the abstract base for presenters that drive a QuestionAddView within a given coroutine
 * scope.
 */
package ru.lanrafen.android.ui.help.questions.add

import kotlinx.coroutines.CoroutineScope

import ru.lanrafen.android.base.BasePresenter

abstract class QuestionAddBasePresenter(scope: CoroutineScope) :
    BasePresenter<QuestionAddView>(scope)
