/*
 * Builds a NotificationEventManager from three dependencies resolved by type through scope.get().
 * A missing definition for any of them makes resolution throw.
 */
package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.utils.services.NotificationEventManager

object ServicesViewModelFactory : (Scope, DefinitionParameters) -> NotificationEventManager {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): NotificationEventManager {
        return NotificationEventManager(scope.get(), scope.get(), scope.get())
    }
}
