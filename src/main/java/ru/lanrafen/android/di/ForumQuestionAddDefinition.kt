/*
 * Gives Koin a ForumQuestionAddEditPresenter built from the resolving scope's Repository and
 * CoroutineScope.
 */
package ru.lanrafen.android.di

import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.ui.forum.question.add.ForumQuestionAddEditPresenter

/**
 * It is named for adding yet returns the add-edit presenter, and it discards its parameters while
 * each call constructs a new instance.
 */
val ForumQuestionAddDefinition: Function2<Scope, DefinitionParameters, ForumQuestionAddEditPresenter> = { scope ,_ ->ForumQuestionAddEditPresenter(scope.get<Repository>(),scope.get<CoroutineScope>())}
