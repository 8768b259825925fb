package ru.lanrafen.android.di

import kotlinx.coroutines.f0
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.achievements.PreferencesManager
import ru.lanrafen.android.achievements.ThemeManager
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.ui.quizzes.start.QuizStartViewModel

/**
 * Produces a view model rather than a presenter; ThemeManager must be defined alongside
 * PreferencesManager, or get throws.
 */
val QuizStartDefinition: Function2<Scope, DefinitionParameters, QuizStartViewModel> = { scope , _ -> QuizStartViewModel(scope.get<Repository>(),scope.get<PreferencesManager>(),scope.get<ThemeManager>(),scope.get<f0>())}
