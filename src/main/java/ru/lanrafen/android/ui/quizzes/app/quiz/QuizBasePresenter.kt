/*
 * Fixes BasePresenter's view type to QuizView and passes the scope through.
 */
package ru.lanrafen.android.ui.quizzes.app.quiz

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

abstract class QuizBasePresenter(scope: CoroutineScope) : BasePresenter<QuizView>(scope) {
}
