/*
 * Creates a BookmarksQuestionsPresenter when Koin runs this definition; both constructor arguments
 * come from koinScope by inferred type, and the parameters argument is ignored.
 */
package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.ui.bookmarks.questions.BookmarksQuestionsPresenter

object BookmarksDetailFactory: Function2<Scope, DefinitionParameters,BookmarksQuestionsPresenter> {
    override fun invoke(
        koinScope: Scope,
        parameters: DefinitionParameters
    ): BookmarksQuestionsPresenter {
        return BookmarksQuestionsPresenter(
            repository = koinScope.get(),
            scope = koinScope.get()
        )
    }
}
