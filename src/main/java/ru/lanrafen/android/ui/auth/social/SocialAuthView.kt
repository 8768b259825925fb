/*
 * Callbacks the presenter drives on the social login screen: page loading, errors, result.
 */
package ru.lanrafen.android.ui.auth.social

interface SocialAuthView {

    fun loadAuthPage(url: String)

    fun hideProgress()

    fun showError()

    fun openOnboarding()

    fun openMainScreen()

    fun finishWithSuccess()
}
