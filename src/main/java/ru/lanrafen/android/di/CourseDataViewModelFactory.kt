/*
 * Creates a FontSizePresenter whose two constructor arguments are both resolved from the scope.
 * Their types come from the constructor's parameter types.
 */
package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.ui.question.info.FontSizePresenter

object CourseDataViewModelFactory : (Scope, DefinitionParameters) -> FontSizePresenter {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): FontSizePresenter {
        return FontSizePresenter(scope.get(), scope.get())
    }
}
