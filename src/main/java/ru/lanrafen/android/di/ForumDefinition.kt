/*
 * Builds a ForumPresenter for Koin from a Repository and CoroutineScope resolved in the calling
 * scope.
 */
package ru.lanrafen.android.di

import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.ui.forum.main.ForumPresenter

/**
 * Parameters are unused, and each invocation produces a new presenter.
 */
val ForumDefinition: Function2<Scope, DefinitionParameters, ForumPresenter> = { scope ,_ ->ForumPresenter(scope.get<Repository>(),scope.get<CoroutineScope>())}
