/*
 * Binds BasePresenter to PreferencesView for the preferences presenter.
 */
package ru.lanrafen.android.ui.ide.code

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

abstract class PreferencesBasePresenter(scope: CoroutineScope) : BasePresenter<PreferencesView>(scope)
