/*
 * Builds an AppSettingPresenter for Koin from a preferences manager, a theme manager and a scope
 * argument, each resolved by type from the scope that invoke receives.
 */
package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.ui.settings.app.AppSettingPresenter

object SettingsAFactory: Function2<Scope, DefinitionParameters, AppSettingPresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) : AppSettingPresenter {
        return AppSettingPresenter(
            preferencesManager = scope.get(),
            themeManager = scope.get(),
            scope = scope.get()
        )
    }
}
