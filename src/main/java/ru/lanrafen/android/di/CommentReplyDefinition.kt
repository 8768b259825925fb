/*
 * Builds a CommentReplyPresenter for Koin from the scope's Repository and CoroutineScope.
 */
package ru.lanrafen.android.di

import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.ui.discussions.comments.reply.CommentReplyPresenter

/**
 * Injection parameters are dropped, and every invocation constructs a fresh presenter.
 */
val CommentReplyDefinition: Function2<Scope, DefinitionParameters, CommentReplyPresenter> = { scope ,_ ->CommentReplyPresenter(scope.get<Repository>(),scope.get<CoroutineScope>())}
