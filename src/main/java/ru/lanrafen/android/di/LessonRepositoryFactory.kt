package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.tasks.TasksPresenter

/**
 * Koin definition for TasksPresenter. Dependencies resolve by type, and DefinitionParameters is
 * never read.
 */
private object LessonRepositoryFactory : Function2<Scope, DefinitionParameters, TasksPresenter> {
    override fun invoke(
        koinScope: Scope,
        parameters: DefinitionParameters
    ): TasksPresenter {
        return TasksPresenter(
            repository = koinScope.get(),
            appScope = koinScope.get()
        )
    }
}
