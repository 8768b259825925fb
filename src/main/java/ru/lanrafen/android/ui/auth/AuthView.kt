package ru.lanrafen.android.ui.auth

import ru.lanrafen.android.domain.entity.auth.AppGeneralInfo

/**
 * Callbacks driven by the auth presenter. Every call goes through a nullable view, so a detached
 * view receives nothing.
 */
interface AuthView {

    /**
     * Показать UI для аутентификации
     */
    fun showSignIn(providerId: String)

    /**
     * Показать UI для регистрации
     */
    fun showSignUp(providerId: String)

    /**
     * Спрятать прогресс
     */
    fun hideProgress()

    /**
     * Показать основную информацию об аккаунте
     */
    fun showGeneralInfo(info: AppGeneralInfo)
}
