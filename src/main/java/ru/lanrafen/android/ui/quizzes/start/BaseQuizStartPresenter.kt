/*
 * Declares the abstract base type for presenters that drive a QuizScreen inside a coroutine scope.
 */
package ru.lanrafen.android.ui.quizzes.start

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

abstract class BaseQuizStartPresenter(
    scope: CoroutineScope
) : BasePresenter<QuizScreen>(scope) {

}
