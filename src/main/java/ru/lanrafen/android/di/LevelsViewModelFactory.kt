/*
 * Builds a LecturesInLevelPresenter by resolving its three constructor arguments from the scope.
 * Each argument resolves through the type Kotlin infers for that parameter.
 */
package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.ui.course.levels.LecturesInLevelPresenter

object LevelsViewModelFactory : (Scope, DefinitionParameters) -> LecturesInLevelPresenter {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): LecturesInLevelPresenter {
        return LecturesInLevelPresenter(scope.get(), scope.get(), scope.get())
    }
}
