/*
 * Base class that ties BasePresenter to AuthView for the authentication presenters.
 */
package ru.lanrafen.android.ui.auth

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

abstract class AbstractAuthPresenter (scope: CoroutineScope) : BasePresenter<AuthView>(scope)
