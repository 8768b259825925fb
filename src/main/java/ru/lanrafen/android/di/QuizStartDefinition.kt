package ru.lanrafen.android.di

import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.achievements.PreferencesManager
import ru.lanrafen.android.achievements.ThemeManager
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.ui.quizzes.start.QuizStartPresenter

/**
 * ThemeManager must be defined alongside PreferencesManager, or get throws.
 */
val QuizStartDefinition: Function2<Scope, DefinitionParameters, QuizStartPresenter> = { scope , _ -> QuizStartPresenter(scope.get<Repository>(),scope.get<PreferencesManager>(),scope.get<ThemeManager>(),scope.get<CoroutineScope>())}
