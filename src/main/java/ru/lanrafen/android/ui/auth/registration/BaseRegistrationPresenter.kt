/*
 * Ties BasePresenter to RegistrationView, the view type for registration presenters.
 */
package ru.lanrafen.android.ui.auth.registration

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.base.BasePresenter

abstract class BaseRegistrationPresenter(scope: CoroutineScope) : BasePresenter<RegistrationView>(scope)
