/*
 * Callbacks RecoveryPresenter uses to report validation errors and a sent password.
 */
package ru.lanrafen.android.ui.auth.recovery

interface RecoveryView {
    fun showEmptyEmailError()
    fun showInvalidEmailError()
    fun onPasswordSent()
}
