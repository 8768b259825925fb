/*
 * Base for settings presenters: fixes BasePresenter's view type to SettingsView and passes the
 * scope through.
 */
package ru.lanrafen.android.ui.settings.profile

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

abstract class BaseSettingsPresenter(
    scope: CoroutineScope
) : BasePresenter<SettingsView>(scope)
