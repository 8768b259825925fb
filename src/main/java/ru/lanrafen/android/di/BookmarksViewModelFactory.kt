/*
 * Creates a LecturesPresenter, pulling its two constructor arguments out of the Koin scope by
 * type. A missing definition makes resolution throw.
 */
package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.course.lectures.LecturesPresenter

object BookmarksViewModelFactory : (Scope, DefinitionParameters) -> LecturesPresenter {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): LecturesPresenter {
        return LecturesPresenter(scope.get(), scope.get())
    }
}
