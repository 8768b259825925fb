package ru.lanrafen.android.di

import kotlinx.coroutines.Job
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Supplies Job through AppModule.createJob() and uses neither the scope nor the parameters.
 */
object ScopeProviderFactory : Function2<Scope, DefinitionParameters, Job> {
    override fun invoke(
        koinScope: Scope,
        parameters: DefinitionParameters
    ): Job {
        // This runs again on every invocation of the definition.
        return AppModule.createJob()
    }
}
