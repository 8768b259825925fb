/*
 * Screen callbacks SplashPresenter uses to send the user onward.
 */
package ru.lanrafen.android.ui.splash

interface SplashView {
    fun showEmptyState()
    fun openAuthScreen()
    fun openMainScreen()
    fun proceedToApp()
    fun openQuizStart()
    fun openWalkThrough()
}
