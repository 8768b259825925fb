package ru.lanrafen.android.di

import kotlinx.coroutines.j1
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Supplies j1 through AppModule.createJob() and uses neither the scope nor the parameters.
 */
private object ScopeProviderFactory : Function2<Scope, DefinitionParameters, j1> {
    override fun invoke(
        koinScope: Scope,
        parameters: DefinitionParameters
    ): j1 {
        // This runs again on every invocation of the definition.
        return AppModule.createJob()
    }
}
