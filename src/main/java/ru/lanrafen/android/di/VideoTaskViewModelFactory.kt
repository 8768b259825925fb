/*
 * Builds a TaskVideoPresenter for Koin, resolving its repository and scope argument by type from
 * the given scope and ignoring DefinitionParameters.
 */
package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.ui.tasks.video.TaskVideoPresenter

object VideoTaskViewModelFactory: Function2<Scope, DefinitionParameters, TaskVideoPresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) : TaskVideoPresenter {
        return TaskVideoPresenter(
            repository = scope.get(),
            scope = scope.get()
        )
    }
}
