package ru.lanrafen.android.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.ui.achievements.AchievementsViewModel

/**
 * Koin definition for AchievementsViewModel.
 */
private object AchievementsViewModelFactory : Function2<Scope, DefinitionParameters, AchievementsViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AchievementsViewModel {
        return AchievementsViewModel(
            repository = scope.get<Repository>(),
            appScope = scope.get()
        )
    }

}
