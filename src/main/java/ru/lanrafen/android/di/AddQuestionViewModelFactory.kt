/*
 * Builds a QuestionAddEditPresenter by resolving both constructor arguments from the Koin scope by
 * their declared types. Any type without a registration makes get() throw.
 */
package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.ui.help.questions.add.QuestionAddEditPresenter

object AddQuestionViewModelFactory : (Scope, DefinitionParameters) -> QuestionAddEditPresenter {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): QuestionAddEditPresenter {
        return QuestionAddEditPresenter(scope.get(), scope.get())
    }
}
