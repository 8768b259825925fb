/*
 * Checks email login input and, when it passes, signs the user in through Repository inside
 * BasePresenter's launchDataLoad. Results go to the LoginView set by setView, and are dropped
 * while no view is attached.
 */
package ru.lanrafen.android.ui.auth.email

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.core.InputValidator
import ru.lanrafen.android.achievements.PreferencesManager
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.domain.entity.auth.AuthLoginInfo

class LoginByEmailPresenter(
        private val repository: Repository,
        private val fieldValidator: InputValidator,
        private val preferencesManager: PreferencesManager,
        scope: CoroutineScope) : BaseLoginPresenter(scope) {

    // view property
    private var view: LoginView? = null

    override fun getView() = view

    fun setView(view: LoginView?) {
        this.view = view
    }

    /**
     * Авторизация
     */
    fun login(email: String, password: String) {
        // проверить введенные данные для авторизации
        with(fieldValidator) {
            // The checks run in order and stop at the first failure, so only one error is shown.
            // For example, an empty email with an empty password reports only the empty email. No
            // load starts for failing input.
            if (isEmailEmpty(email)) {
                getView()?.showEmptyEmailError()
                return
            }

            if (!isEmailValid(email)) {
                getView()?.showInvalidEmailError()
                return
            }

            if (isPasswordEmpty(password)) {
                getView()?.showEmptyPasswordError()
                return
            }
        }

        launchDataLoad(true, false) {

            val info = AuthLoginInfo(null, email, password)
            val user = repository.getLoginByEmail(info)

            // save user logged preset
            if (user.isNotEmpty()) {
                // The flag is stored before the view is told, so it is saved even when no view is
                // attached.
                preferencesManager.setUserIsNotNew()
                getView()?.onLoginSuccess()
                getView()?.hideProgress()
            }
        }
    }
}
