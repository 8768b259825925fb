/*
 * Submits a secret key for login. An empty key ends at showEmptyKeyError with no load launched.
 * Otherwise the repository lookup runs inside launchDataLoad. A non-empty result marks the user as
 * not new, then reports success and completion to the view in that order.
 */
package ru.lanrafen.android.ui.auth.secret

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.core.InputValidator
import ru.lanrafen.android.achievements.PreferencesManager
import ru.lanrafen.android.data.Repository

class LoginBySecretKeyPresenter(
    private val repository: Repository,
    private val fieldValidator: InputValidator,
    scope: CoroutineScope,
    private val preferencesManager: PreferencesManager
) : SecretKeyBasePresenter(scope) {

    /**
     * Held while the fragment lives, and cleared in its onDestroy.
     */
    private var view: LoginBySecretKeyView? = null

    override fun getView() = view

    fun setView(view: LoginBySecretKeyView?) {
        this.view = view
    }

    fun submitSecretKey(secretKey: String) {
        if (fieldValidator.isSecretKeyEmpty(secretKey)) {
            view?.showEmptyKeyError()
            return
        }
        launchDataLoad {
            val user = repository.getLoginBySecretKey(secretKey)
            // An empty result ends the coroutine silently: neither onLoginSuccess nor
            // onAuthFinished reaches the view from this method.
            if (user.isEmpty()) return@launchDataLoad
            // Stored before the view callbacks, so the flag is saved even when no view is
            // attached.
            preferencesManager.setUserIsNotNew()
            view?.onLoginSuccess()
            view?.onAuthFinished()
        }
    }
}
