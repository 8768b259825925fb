/*
 * Builds a BookmarksForumQuestionsPresenter for Koin from the scope it is invoked with.
 */
package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.ui.bookmarks.questions.forum.BookmarksForumQuestionsPresenter

object BookmarksNestedFactory: Function2<Scope, DefinitionParameters,BookmarksForumQuestionsPresenter> {
    override fun invoke(
        koinScope: Scope,
        parameters: DefinitionParameters
    ): BookmarksForumQuestionsPresenter {
        // Both arguments come from koinScope by the type the constructor expects, so a missing
        // definition for either makes Koin throw here, when the presenter is requested.
        return BookmarksForumQuestionsPresenter(
            repository = koinScope.get(),
            scope = koinScope.get()
        )
    }
}
