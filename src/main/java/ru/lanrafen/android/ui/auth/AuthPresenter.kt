/*
 * Drives the social-network authentication screens. It runs Repository calls inside
 * BasePresenter's launchDataLoad and passes the results to the attached AuthView. The view is set
 * from outside through setView and read back through getView. Every callback uses a safe call, so
 * it is skipped while no view is attached.
 */
package ru.lanrafen.android.ui.auth

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.data.Repository

class AuthPresenter(
    private val repository: Repository,
    scope: CoroutineScope
) : AbstractAuthPresenter(scope) {

    // view property
    private var view: AuthView? = null

    override fun getView() = view

    fun setView(view: AuthView?) {
        this.view = view
    }

    /**
     * Подключить социальную сеть для текущего аккаунта
     */
    fun attachSocialNetwork(providerId: String, accessToken: String) {
        launchDataLoad(true, false) {
            repository.attachSocialNetwork(providerId, accessToken)
            getView()?.showSignIn(providerId)
            getView()?.hideProgress()
        }
    }

    /**
     * Проверить на наличие аккаунта для подключенной социальной сети
     */
    fun checkAccountSocialNetwork() {
        // Unlike the two other calls here, no hideProgress follows the result.
        launchDataLoad(true) {
            val info = repository.getGeneralInfo()
            getView()?.showGeneralInfo(info)
        }
    }

    /**
     * Авторизация через социальную сеть: вход или регистрация
     */
    fun getAuthBySocialNetwork(providerId: String, accessToken: String?) {
        launchDataLoad(true, false) {
            // Only the exact strings "SING_IN" and "SING_UP" open a screen. Any other result opens
            // nothing, but still reaches hideProgress below.
            when (repository.getAuthBySocialNetwork(providerId, accessToken)) {
                "SING_IN" -> {
                    getView()?.showSignIn(providerId)
                }
                "SING_UP" -> {
                    getView()?.showSignUp(providerId)
                }
            }

            getView()?.hideProgress()
        }
    }
}
