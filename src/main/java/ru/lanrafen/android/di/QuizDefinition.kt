package ru.lanrafen.android.di

import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.ui.quizzes.app.quiz.QuizAppPresenter

/**
 * Builds QuizAppPresenter, not QuizzesAppPresenter; both take Repository and CoroutineScope.
 */
val QuizDefinition: Function2<Scope, DefinitionParameters, QuizAppPresenter> = { scope ,_ ->QuizAppPresenter(scope.get<Repository>(),scope.get<CoroutineScope>())}
