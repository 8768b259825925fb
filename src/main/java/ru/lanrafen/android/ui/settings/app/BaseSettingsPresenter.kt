/*
 * A presenter base typed to AppSettingsView that passes its coroutine scope on to BasePresenter.
 */
package ru.lanrafen.android.ui.settings.app

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

abstract class BaseSettingsPresenter(scope: CoroutineScope) : BasePresenter<AppSettingsView>(scope)
