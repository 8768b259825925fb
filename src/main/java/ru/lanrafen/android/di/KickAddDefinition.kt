/*
 * Builds a KickAddEditPresenter for Koin from four dependencies resolved in the calling scope and
 * ignores injection parameters.
 */
package ru.lanrafen.android.di

import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.achievements.AlarmScheduler
import ru.lanrafen.android.achievements.PreferencesManager
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.ui.kick.add.KickAddEditPresenter

/**
 * Repository, PreferencesManager, AlarmScheduler and CoroutineScope must each have a definition,
 * or get throws before the presenter is constructed.
 */
val KickAddDefinition: Function2<Scope, DefinitionParameters, KickAddEditPresenter> = { scope ,_ ->KickAddEditPresenter(scope.get<Repository>(),scope.get<PreferencesManager>(),scope.get<AlarmScheduler>(),scope.get<CoroutineScope>())}
