/*
 * Builds a ForumQuestionPresenter from a repository, scope argument and preferences manager taken
 * from koinScope by type.
 */
package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.ui.forum.question.ForumQuestionPresenter

object ForumQuestionViewModelFactory: Function2<Scope, DefinitionParameters,
ForumQuestionPresenter> {
    override fun invoke(
        koinScope: Scope,
        parameters: DefinitionParameters
    ): ForumQuestionPresenter {
        // Named arguments allow this order to differ from the constructor's, and Kotlin evaluates
        // them in the order written here.
        return ForumQuestionPresenter(
            repository = koinScope.get(),
            scope = koinScope.get(),
            preferencesManager = koinScope.get()
        )
    }
}
