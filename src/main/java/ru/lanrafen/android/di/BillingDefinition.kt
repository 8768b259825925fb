/*
 * Builds a BillingPresenter for Koin from the resolving scope and ignores any injection
 * parameters.
 */
package ru.lanrafen.android.di

import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import ru.lanrafen.android.achievements.PreferencesManager
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.ui.billing.BillingPresenter

/**
 * Each call constructs a new presenter, and Repository, PreferencesManager and CoroutineScope must
 * all have definitions, or get throws.
 */
val BillingDefinition: Function2<Scope, DefinitionParameters, BillingPresenter> = { scope ,_ ->BillingPresenter(scope.get<Repository>(),scope.get<PreferencesManager>(),scope.get<CoroutineScope>())}
