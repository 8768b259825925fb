/*
 * Creates a NotificationPresenter with its two constructor arguments resolved from the Koin scope.
 * Their types are inferred from the constructor, and resolution fails if either is unregistered.
 */
package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.ui.notifications.info.NotificationPresenter

object NotificationInfoViewModelFactory : (Scope, DefinitionParameters) -> NotificationPresenter {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): NotificationPresenter {
        return NotificationPresenter(scope.get(), scope.get())
    }
}
