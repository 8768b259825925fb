/*
 * Validates registration input and, when it passes, runs one of two registration flows inside
 * launchDataLoad, reporting back through the attached RegistrationView. The view sits in a
 * nullable field set by attachView, so callbacks are skipped while it is null. Social sign-in
 * options are loaded the same way and handed to the view.
 */
package ru.lanrafen.android.ui.auth.registration

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.core.InputValidator
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.domain.entity.auth.RegistrationRequest

class RegistrationPresenter(
    private val repository: Repository,
    private val fieldValidator: InputValidator,
    scope: CoroutineScope
) : BaseRegistrationPresenter(scope) {
    private var view: RegistrationView? = null

    override fun getView(): RegistrationView? = view

    /**
     * Returns true when a field fails, so callers return early. Checks run in the order name,
     * empty email, email format, then password, and only the first failure is shown. For example,
     * an empty name with a bad email shows just the name error.
     */
    private fun validateFields(name: String, email: String, password: String): Boolean {
        return when {
            fieldValidator.isNameEmpty(name) -> {
                view?.showEmptyNameError()
                true
            }
            fieldValidator.isEmailEmpty(email) -> {
                view?.showEmptyEmailError()
                true
            }
            !fieldValidator.isEmailValid(email) -> {
                view?.showInvalidEmailError()
                true
            }
            fieldValidator.isPasswordEmpty(password) -> {
                view?.showEmptyPasswordError()
                true
            }
            else -> false
        }
    }

    fun checkSocialNetworks() {
        launchDataLoad(true) {
            val generalInfo = repository.getGeneralInfo()
            view?.showSocialNetworks(generalInfo)
        }
    }

    fun registerAfterStartQuiz(name: String, email: String, password: String) {
        if (validateFields(name, email, password)) {
            return
        }
        // The profile update finishes before the name update. The event and navigation follow only
        // after both return.
        launchDataLoad(true, false) {
            repository.updateProfile(email, password)
            repository.updatePersonalInfo(name)
            view?.logRegistrationEvent()
            view?.openNextScreen()
        }
    }

    fun registerByEmail(name: String, email: String, password: String) {
        if (validateFields(name, email, password)) {
            return
        }
        launchDataLoad(true, false) {
            val registrationResult =
                repository.getRegistrationByEmail(
                    RegistrationRequest(
                        displayName = name,
                        email = email,
                        password = password
                    )
                )
            // An empty result skips both the sign-up event and navigation.
            if (registrationResult.isNotEmpty()) {
                view?.logRegistrationEvent()
                view?.openNextScreen()
            }
        }
    }

    fun attachView(view: RegistrationView) {
        this.view = view
    }
}
