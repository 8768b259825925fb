package ru.lanrafen.android.di

import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.community.groups.GroupsPresenter
import ru.lanrafen.android.data.Repository

/**
 * Injection parameters are ignored; Repository and CoroutineScope both come from the resolving scope.
 */
val GroupsDefinition: Function2<Scope, DefinitionParameters, GroupsPresenter> = { scope ,_ ->GroupsPresenter(scope.get<Repository>(),scope.get<CoroutineScope>())}
