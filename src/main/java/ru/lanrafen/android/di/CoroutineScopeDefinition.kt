package ru.lanrafen.android.di

import kotlinx.coroutines.f0
import kotlinx.coroutines.j1
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * The f0 is built from a j1 resolved in the same scope.
 */
val CoroutineScopeDefinition: Function2<Scope, DefinitionParameters, f0> = { scope ,_ -> AppModule.createCoroutineScope(scope.get<j1>())}
