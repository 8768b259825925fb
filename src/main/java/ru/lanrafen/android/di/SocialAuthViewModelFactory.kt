/*
 * Builds a SocialAuthPresenter for Koin from five dependencies taken from the calling scope, with
 * the parameters left unread.
 */
package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.ui.auth.social.SocialAuthPresenter

object SocialAuthViewModelFactory :
    Function2<Scope, DefinitionParameters, SocialAuthPresenter> {
    override fun invoke(koinScope: Scope, parameters: DefinitionParameters): SocialAuthPresenter {
        // Repository::class names the repository's type explicitly, and named("CookieHttpClient")
        // makes Koin pick the HTTP client registered under that qualifier rather than an
        // unqualified one; the remaining arguments resolve by constructor type.
        return SocialAuthPresenter(
            repository = koinScope.get(Repository::class),
            httpClient = koinScope.get(named("CookieHttpClient")),
            userAgent = koinScope.get(),
            preferencesManager = koinScope.get(),
            scope = koinScope.get(),
        )
    }

}
