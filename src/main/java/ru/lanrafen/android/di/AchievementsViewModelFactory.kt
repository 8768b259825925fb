/*
 * Builds an AchievementsPresenter from dependencies that the calling Koin scope resolves by type.
 */
package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.ui.achievements.AchievementsPresenter

/**
 * Koin definition for AchievementsPresenter.
 */
object AchievementsViewModelFactory : Function2<Scope, DefinitionParameters, AchievementsPresenter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AchievementsPresenter {
        // Repository is named as a type argument; the other lookup takes its type from the
        // constructor, and the parameters go unread.
        return AchievementsPresenter(
            repository = scope.get<Repository>(),
            scope = scope.get()
        )
    }

}
