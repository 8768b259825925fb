package ru.lanrafen.android.di

import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.questions.list.QuestionsPresenter
import ru.lanrafen.android.data.Repository

/**
 * Builds a new QuestionsPresenter from the scope's Repository and CoroutineScope; parameters are ignored.
 */
val QuestionsDefinition: Function2<Scope, DefinitionParameters, QuestionsPresenter> = { scope ,_ ->QuestionsPresenter(scope.get<Repository>(),scope.get<CoroutineScope>())}
