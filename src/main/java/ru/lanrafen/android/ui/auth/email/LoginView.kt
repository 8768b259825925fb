package ru.lanrafen.android.ui.auth.email

/**
 * Each validation failure has its own callback, so the view chooses the message.
 */
interface LoginView {

    /**
     * Успешный вход
     */
    fun onLoginSuccess()

    /**
     * Спрятать прогресс
     */
    fun hideProgress()

    /**
     * Ошибка: пустой [email]
     */
    fun showEmptyEmailError()

    /**
     * Ошибка: некорректный [email]
     */
    fun showInvalidEmailError()

    /**
     * Ошибка: пустой [password]
     */
    fun showEmptyPasswordError()
}
