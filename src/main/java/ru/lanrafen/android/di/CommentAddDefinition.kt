package ru.lanrafen.android.di

import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.ui.discussions.comments.add.CommentAddPresenter

/**
 * Parameters are dropped; Repository and CoroutineScope are resolved from the scope on each call.
 */
val CommentAddDefinition: Function2<Scope, DefinitionParameters, CommentAddPresenter> = { scope ,_ ->CommentAddPresenter(scope.get<Repository>(),scope.get<CoroutineScope>())}
