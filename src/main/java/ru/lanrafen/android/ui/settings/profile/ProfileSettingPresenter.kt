/*
 * Drives the profile settings screen: each public action validates its input where needed, then
 * runs repository calls inside the base class's launchDataLoad block and passes the results to the
 * attached SettingsView. The view lives in a nullable field set through setView and returned by
 * getView to the base class, and every update uses a safe call, so results arriving after
 * setView(null) are dropped. Logout and account deletion both reset local push-token and
 * preference state through dropUserStates before calling the repository. Attaching or detaching a
 * social network is followed by getSocialNetworkInfo, which reloads the list.
 */
package ru.lanrafen.android.ui.settings.profile

import android.util.Base64
import androidx.fragment.app.Fragment
import com.hitechrush.jaxarush.R
import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.achievements.PreferencesManager
import ru.lanrafen.android.core.InputValidator
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.domain.entity.profile.ChangeEmail
import ru.lanrafen.android.domain.entity.profile.ChangePassword
import ru.lanrafen.android.domain.entity.settings.SocialNetworkInfo

class ProfileSettingPresenter(
    private val repository: Repository,
    private val preferencesManager: PreferencesManager,
    private val fieldValidator: InputValidator,
    scope: CoroutineScope
) : BaseSettingsPresenter(scope) {

    /**
     * Nullable so the screen can detach; callers of the view always go through ?. and skip updates
     * when it is null.
     */
    private var settingView: SettingsView? = null

    override fun getView(): SettingsView? {
        return settingView
    }

    fun setView(view: SettingsView?) {
        settingView = view
    }

    fun refreshProfile() {
        // Passes pause = true and showDialog = false, the reverse of reloadProfile; the same fetch
        // runs either way.
        fetchProfileData(true, false)
    }

    fun reloadProfile() {
        fetchProfileData(false, true)
    }

    private fun fetchProfileData(pause: Boolean, showDialog: Boolean) {
        // Profile and social networks are fetched one after the other, so the network list is only
        // requested once the profile call has returned.
        launchDataLoad(pause, showDialog) {
            val profile = repository.getProfile()
            settingView?.showProfile(profile)
            val socialNetworkList = repository.getSocialNetworks()
            settingView?.showSocialNetworks(socialNetworkList)
        }
    }

    fun attachSocialNetwork(providerId: String, accessToken : String) {
        launchDataLoad(true, false) {
            repository.attachSocialNetwork(providerId, accessToken)
            // Starts a second launchDataLoad from inside this one to refresh the social network
            // list after the attach call.
            getSocialNetworkInfo()
        }
    }

    fun getLogout() {
        // Clears the Facebook SDK's current token at once, before the coroutine starts, so it is
        // cleared even if the server logout fails.
        com.facebook.AccessToken.setCurrentAccessToken(null)
        launchDataLoad(true, false) {
            dropUserStates()
            repository.getLogout()
        }
    }

    /**
     * Shared by getLogout and deleteAccount, and run before their server calls, so local state is
     * reset before the session ends.
     */
    private suspend fun dropUserStates() {
        repository.deleteFCMToken()
        repository.setFCMTokenSent(false)
        preferencesManager.setAppLanguage("")
        preferencesManager.setUserLogin(false)
        preferencesManager.setUserHasSubscription(false)
        preferencesManager.setStartQuizFinished(false)
    }

    fun checkAccountSocialNetwork() {
        launchDataLoad(true, false) {
            val generalInfo = repository.getGeneralInfo()
            settingView?.showGeneralInfo(generalInfo)
        }
    }

    fun editProfileData(fieldType: String, data : String) {
        if (data.isEmpty()) {
            // Requires the view to be a Fragment to resolve the string resource; any other view
            // type makes this cast throw.
            settingView?.showMessage((settingView as Fragment).getString(R.string.field_cant_be_empty))
            return
        }
        launchDataLoad(true, false) {
            val responseProfile = repository.setProfile(fieldType, data)
            settingView?.showProfile(responseProfile)
        }
    }

    fun detachSocialNetwork(socialNetworkInfo: SocialNetworkInfo) {
        launchDataLoad(true, false) {
            repository.detachSocialNetwork(socialNetworkInfo)
            getSocialNetworkInfo()
        }
    }

    fun changeEmail(newEmail : String) {
        when {
            newEmail.isEmpty() -> settingView?.showEmptyState()
            // Empty input is checked first, so the validator only ever sees non-empty text.
            !fieldValidator.isEmailValid(newEmail) -> settingView?.showRestartPrompt()
            else -> launchDataLoad(true, false) {
                val changeEmailOb = ChangeEmail(newEmail)
                val profile = repository.changeEmail(changeEmailOb)
                settingView?.showLanguage(profile.email)
            }
        }

    }

    fun sendEmailConfirm() {
        launchDataLoad(true, false) {
            val result = repository.sendConfirmEmailAgain()
            // Any non-empty result from the resend call is treated as an error and reported to the
            // view.
            if (result.isNotEmpty()) {
                settingView?.showError()
            }
        }
    }

    fun changePassword(oldPassword : String, newPassword : String, confirmNewPassword : String) {
        when {
            // Any blank field stops the request before the mismatch check; for example, ("a", "",
            // "") takes this branch.
            oldPassword.isEmpty() || newPassword.isEmpty() || confirmNewPassword.isEmpty() ->
                settingView?.showSaved()
            newPassword != confirmNewPassword -> settingView?.showLoader()
            else -> launchDataLoad(true, false) {
                val changePass = ChangePassword(oldPassword, newPassword)
                val requestedPass = repository.changePassword(changePass)
                if (requestedPass) {
                    settingView?.showPasswordChanged()
                } else {
                    settingView?.showLanguageCleared()
                }
            }
        }

    }

    fun deleteAccount() {
        launchDataLoad(true, false) {
            dropUserStates()
            repository.deleteAccount()
        }
    }

    fun uploadAvatar(imageData: ByteArray) {
        launchDataLoad(true, false) {
            repository.uploadAvatarSource(imageData)
            // NO_WRAP keeps the encoded avatar on one line, with no newline characters.
            val avatarString = Base64.encodeToString(imageData, Base64.NO_WRAP)
            repository.uploadAvatarImage(avatarString)
            // Reloads the profile after both uploads so the view shows the server's updated data.
            val prof = repository.getProfile()
            settingView?.showProfile(prof)
        }
    }

    fun getSocialNetworkInfo() {
        launchDataLoad(true, false) {
            val responseSoc = repository.getSocialNetworks()
            settingView?.showSocialNetworks(responseSoc)
        }
    }
}
