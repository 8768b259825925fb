/*
 * Adds a Repository definition to whichever Koin module it is applied to.
 */
package ru.lanrafen.android.di

import org.koin.core.module.Module
import ru.lanrafen.android.achievements.PreferencesManager
import ru.lanrafen.android.data.remote.ApiService
import ru.lanrafen.android.data.Repository

/**
 * single keeps one shared Repository, so ApiService and PreferencesManager must be resolvable when
 * it is first built.
 */
val AppModuleDefinition: Function1<Module, Unit> = {
    it.single { Repository(get<ApiService>(), get<PreferencesManager>()) }
}
