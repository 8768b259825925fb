/*
 * Builds a NotificationsPresenter from two dependencies that scope.get() resolves by their
 * constructor parameter types. Each of them needs a registered definition.
 */
package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.ui.notifications.NotificationsPresenter

object NotificationsViewModelFactory : (Scope, DefinitionParameters) -> NotificationsPresenter {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): NotificationsPresenter {
        return NotificationsPresenter(scope.get(), scope.get())
    }
}
