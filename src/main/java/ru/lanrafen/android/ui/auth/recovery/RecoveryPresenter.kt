/*
 * Validates the recovery email and asks the repository to send a password. Only emptiness is
 * checked locally. A non-empty but unknown or malformed address comes back as false from the
 * repository, which maps to showInvalidEmailError, while true maps to onPasswordSent.
 */
package ru.lanrafen.android.ui.auth.recovery

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.core.InputValidator
import ru.lanrafen.android.data.Repository

class RecoveryPresenter(
    private val repository: Repository,
    private val fieldValidator: InputValidator,
    scope: CoroutineScope,
): RecoveryBasePresenter(scope) {
    /**
     * Set and cleared by the fragment. Every callback goes through ?., so results that finish
     * after detach are dropped.
     */
    private var view: RecoveryView? = null

    override fun getView() = view

    fun setView(view: RecoveryView?) {
        this.view = view
    }

    fun sendRecoveryPassword(email: String) {
        // An empty email returns before any repository call, so no load is launched.
        if (fieldValidator.isEmailEmpty(email)) {
            view?.showEmptyEmailError()
        }
        else launchDataLoad(true, false) {
            val recoveryPasswordResponse = repository.getRecoveryPassword(email)
            if (recoveryPasswordResponse)
                view?.onPasswordSent()
            else
                view?.showInvalidEmailError()
        }
    }
}
