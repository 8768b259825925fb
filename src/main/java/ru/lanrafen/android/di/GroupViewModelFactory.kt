/*
 * Builds a GroupPostsPresenter with two scope lookups, one per constructor parameter. Each lookup
 * is typed by inference and needs a matching Koin definition.
 */
package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.ui.community.groups.group.posts.GroupPostsPresenter

object GroupViewModelFactory : (Scope, DefinitionParameters) -> GroupPostsPresenter {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): GroupPostsPresenter {
        return GroupPostsPresenter(scope.get(), scope.get())
    }
}
