/*
 * Builds a BookmarksPostsPresenter from two dependencies looked up in the given scope. The types
 * are inferred from its constructor, and resolution fails if either is undefined.
 */
package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.ui.bookmarks.posts.BookmarksPostsPresenter

object BookmarkListViewModelFactory : (Scope, DefinitionParameters) -> BookmarksPostsPresenter {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): BookmarksPostsPresenter {
        return BookmarksPostsPresenter(scope.get(), scope.get())
    }
}
