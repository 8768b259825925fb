/*
 * Builds a LecturePresenter for Koin from the scope it is invoked with.
 */
package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.ui.course.lectures.lecture.LecturePresenter

object LectureViewModelFactory: Function2<Scope, DefinitionParameters, LecturePresenter> {
    override fun invoke(
        koinScope: Scope,
        parameters: DefinitionParameters
    ): LecturePresenter {
        // The repository, scope argument and preferences manager are each resolved by the type the
        // constructor expects; the parameters stay unused.
        return LecturePresenter(
            repository = koinScope.get(),
            scope = koinScope.get(),
            preferencesManager = koinScope.get()
        )
    }
}
