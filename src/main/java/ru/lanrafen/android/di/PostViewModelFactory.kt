/*
 * Creates a PostPresenter whose three constructor arguments are each fetched from the Koin scope
 * by inferred type.
 */
package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.ui.community.posts.post.PostPresenter

object PostViewModelFactory : (Scope, DefinitionParameters) -> PostPresenter {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): PostPresenter {
        return PostPresenter(scope.get(), scope.get(), scope.get())
    }
}
