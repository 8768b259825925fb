/*
 * Internal Koin definition, visible only within its module, that builds a
 * BookmarksLecturesPresenter.
 */
package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.ui.bookmarks.lectures.BookmarksLecturesPresenter

internal object BookmarksServiceFactory : Function2<Scope,DefinitionParameters, BookmarksLecturesPresenter> {
    override fun invoke(koinScope: Scope, parameters: DefinitionParameters): BookmarksLecturesPresenter {
        // This constructor's parameter is presenterScope rather than scope; both values still
        // resolve by type.
        return BookmarksLecturesPresenter(
            repository = koinScope.get(),
            presenterScope = koinScope.get()
        )
    }

}
