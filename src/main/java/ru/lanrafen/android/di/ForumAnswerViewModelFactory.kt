/*
 * Builds a ForumQuestionsPresenter for Koin.
 */
package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.ui.forum.questions.ForumQuestionsPresenter

object ForumAnswerViewModelFactory: Function2<Scope, DefinitionParameters, ForumQuestionsPresenter> {
    override fun invoke(
        koinScope: Scope,
        parameters: DefinitionParameters
    ): ForumQuestionsPresenter {
        // Each named argument is resolved from koinScope by the constructor's parameter type; the
        // parameters are not read.
        return ForumQuestionsPresenter(
            repository = koinScope.get(),
            scope = koinScope.get()
        )
    }
}
