package ru.lanrafen.android.di

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * The CoroutineScope is built from a Job resolved in the same scope.
 */
val CoroutineScopeDefinition: Function2<Scope, DefinitionParameters, CoroutineScope> = { scope ,_ -> AppModule.createCoroutineScope(scope.get<Job>())}
