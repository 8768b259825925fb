/*
 * Builds a QuizzesAppPresenter for Koin from the resolving scope's Repository and CoroutineScope.
 */
package ru.lanrafen.android.di

import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.ui.quizzes.app.QuizzesAppPresenter

/**
 * This is not QuizAppPresenter, which QuizDefinition builds, and its injection parameters are
 * ignored here.
 */
val QuizAppDefinition: Function2<Scope, DefinitionParameters, QuizzesAppPresenter> = { scope ,_ ->QuizzesAppPresenter(scope.get<Repository>(),scope.get<CoroutineScope>())}
