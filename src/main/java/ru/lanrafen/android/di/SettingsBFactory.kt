/*
 * Builds a ProfileSettingPresenter for Koin from the scope passed to invoke.
 */
package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.ui.settings.profile.ProfileSettingPresenter

object SettingsBFactory: Function2<Scope, DefinitionParameters, ProfileSettingPresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) : ProfileSettingPresenter {
        // Four dependencies, namely repository, preferences manager, field validator and scope
        // argument, resolve by type in the order written, and the parameters go unread.
        return ProfileSettingPresenter(
            repository = scope.get(),
            preferencesManager = scope.get(),
            fieldValidator = scope.get(),
            scope = scope.get())
    }
}
