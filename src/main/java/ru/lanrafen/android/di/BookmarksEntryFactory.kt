/*
 * Supplies Koin with a BookmarksTasksPresenter, resolving its repository and scope argument from
 * the calling scope; every invoke constructs a new presenter.
 */
package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.ui.bookmarks.tasks.BookmarksTasksPresenter

object BookmarksEntryFactory: Function2<Scope, DefinitionParameters,BookmarksTasksPresenter> {
    override fun invoke(
        koinScope: Scope,
        parameters: DefinitionParameters
    ): BookmarksTasksPresenter {
        return BookmarksTasksPresenter(
            repository = koinScope.get(),
            scope = koinScope.get()
        )
    }
}
