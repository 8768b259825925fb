/*
 * Supplies Koin with a CommentsPresenter built from the resolving scope's Repository and
 * CoroutineScope.
 */
package ru.lanrafen.android.di

import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.ui.discussions.comments.CommentsPresenter

/**
 * The definition's name differs from the presenter type it returns, and its parameters are
 * ignored.
 */
val DiscussionDetailDefinition: Function2<Scope, DefinitionParameters, CommentsPresenter> = { scope ,_ ->CommentsPresenter(scope.get<Repository>(),scope.get<CoroutineScope>())}
