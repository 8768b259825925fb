/*
 * Builds a KickPresenter for Koin with the same four dependencies that KickAddDefinition resolves.
 */
package ru.lanrafen.android.di

import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.achievements.AlarmScheduler
import ru.lanrafen.android.achievements.PreferencesManager
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.ui.kick.KickPresenter

/**
 * Arguments resolve left to right, so a missing AlarmScheduler fails only after Repository and
 * PreferencesManager have been fetched, and parameters are ignored.
 */
val KickDefinition: Function2<Scope, DefinitionParameters, KickPresenter> = { scope ,_ ->KickPresenter(scope.get<Repository>(),scope.get<PreferencesManager>(),scope.get<AlarmScheduler>(),scope.get<CoroutineScope>())}
