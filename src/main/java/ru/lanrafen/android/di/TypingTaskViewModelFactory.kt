/*
 * Builds a TaskTypingPresenter for Koin from a repository, a scope argument and a preferences
 * manager, each resolved by type from the scope passed to invoke.
 */
package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.ui.tasks.typing.TaskTypingPresenter

object TypingTaskViewModelFactory: Function2<Scope, DefinitionParameters, TaskTypingPresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) : TaskTypingPresenter {
        return TaskTypingPresenter(
            repository = scope.get(),
            scope = scope.get(),
            preferencesManager = scope.get()
        )
    }
}
