package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.tasks.TasksPresenter2

/**
 * Koin definition for TasksPresenter2. Dependencies resolve by type, and DefinitionParameters is
 * never read.
 */
object LessonRepositoryFactory : Function2<Scope, DefinitionParameters, TasksPresenter2> {
    override fun invoke(
        koinScope: Scope,
        parameters: DefinitionParameters
    ): TasksPresenter2 {
        return TasksPresenter2(
            repository = koinScope.get(),
            scope = koinScope.get()
        )
    }
}
