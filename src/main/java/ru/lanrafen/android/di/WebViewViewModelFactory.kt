/*
 * Builds an AppWebViewPresenter for Koin from the scope it is invoked with.
 */
package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.ui.webview.AppWebViewPresenter

object WebViewViewModelFactory: Function2<Scope, DefinitionParameters, AppWebViewPresenter> {
    override fun invoke(
        koinScope: Scope,
        parameters: DefinitionParameters
    ): AppWebViewPresenter {
        // The repository, preferences manager and scope argument each resolve by the constructor's
        // parameter type, so Koin throws here if one has no definition.
        return AppWebViewPresenter(
            repository = koinScope.get(),
            preferencesManager = koinScope.get(),
            scope = koinScope.get()
        )
    }
}
