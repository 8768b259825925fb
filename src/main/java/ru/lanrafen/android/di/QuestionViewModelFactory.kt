/*
 * Builds a QuestionPresenter from two scope lookups, typed by its constructor parameters. Both
 * types must already be defined in Koin.
 */
package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.ui.help.questions.question.QuestionPresenter

object QuestionViewModelFactory : (Scope, DefinitionParameters) -> QuestionPresenter {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): QuestionPresenter {
        return QuestionPresenter(scope.get(), scope.get())
    }
}
