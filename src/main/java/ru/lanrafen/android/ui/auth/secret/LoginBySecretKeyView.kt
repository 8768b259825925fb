/*
 * Callbacks from LoginBySecretKeyPresenter, which calls onLoginSuccess before onAuthFinished.
 */
package ru.lanrafen.android.ui.auth.secret

interface LoginBySecretKeyView {
    fun showEmptyKeyError()
    fun onAuthFinished()
    fun onLoginSuccess()
}
