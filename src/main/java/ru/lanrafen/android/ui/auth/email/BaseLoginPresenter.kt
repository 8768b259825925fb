/*
 * Base class that ties BasePresenter to LoginView for email login presenters.
 */
package ru.lanrafen.android.ui.auth.email

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

abstract class BaseLoginPresenter(scope: CoroutineScope) : BasePresenter<LoginView>(scope)
