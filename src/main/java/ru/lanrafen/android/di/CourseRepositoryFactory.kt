/*
 * Builds a PostsPresenter for Koin, taking its repository and scope argument from the calling
 * scope by type and ignoring DefinitionParameters.
 */
package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.groups.posts.PostsPresenter

object CourseRepositoryFactory : Function2<Scope, DefinitionParameters, PostsPresenter> {
    override fun invoke(
        koinScope: Scope,
        parameters: DefinitionParameters
    ): PostsPresenter {
        return PostsPresenter(
            repository = koinScope.get(),
            scope = koinScope.get()
        )
    }
}
