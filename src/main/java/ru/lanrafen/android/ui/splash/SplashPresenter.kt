/*
 * Chooses the screen that follows the splash from flags stored in PreferencesManager and reports
 * the choice to its SplashView. The view is assigned from outside, and each callback uses a
 * null-safe call, so nothing happens while it is null.
 */
package ru.lanrafen.android.ui.splash

import ru.lanrafen.android.achievements.PreferencesManager

class SplashPresenter(
    private val preferencesManager: PreferencesManager
) : BaseSplashPresenter() {

    var view: SplashView? = null

    /**
     * Calls proceedToApp only when takeFirstOpen() returns true.
     */
    fun proceedIfReady() {
        if (preferencesManager.takeFirstOpen()) {
            view?.proceedToApp()
        }
    }

    /**
     * A logged-in user goes to quiz start if the quiz was started, otherwise to the main screen. A
     * logged-out user gets the walkthrough until the start quiz is finished; after that, auth with
     * a subscription and showEmptyState without one. Example: logged out, quiz finished, no
     * subscription gives showEmptyState.
     */
    fun routeNextScreen() {
        if (preferencesManager.isUserLoggedIn()) {
            if (preferencesManager.isQuizStarted()) {
                view?.openQuizStart()
            } else {
                view?.openMainScreen()
            }
        } else {
            if (preferencesManager.isStartQuizFinished()) {
                if (preferencesManager.hasSubscription()) {
                    view?.openAuthScreen()
                } else {
                    view?.showEmptyState()
                }
            } else {
                view?.openWalkThrough()
            }

        }
    }

    fun detach() {

    }

    /**
     * Sets the show-finish-profile flag to true on each call; SplashActivity calls it on every
     * resume.
     */
    fun markSplashShown() {
        preferencesManager.setShowFinishProfileView(true)
    }

}
