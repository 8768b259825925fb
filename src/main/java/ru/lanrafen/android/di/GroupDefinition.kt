/*
 * Builds a GroupPresenter for Koin from the scope's Repository and CoroutineScope.
 */
package ru.lanrafen.android.di

import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.ui.community.groups.group.GroupPresenter

/**
 * This is distinct from GroupsDefinition, which builds GroupsPresenter, and its parameters are
 * ignored here.
 */
val GroupDefinition: Function2<Scope, DefinitionParameters, GroupPresenter> = { scope ,_ ->GroupPresenter(scope.get<Repository>(),scope.get<CoroutineScope>())}
