package ru.lanrafen.android.ui.settings.profile

import ru.lanrafen.android.base.BaseView
import ru.lanrafen.android.domain.entity.auth.AppGeneralInfo
import ru.lanrafen.android.domain.entity.profile.Profile
import ru.lanrafen.android.domain.entity.settings.SocialNetworkInfo

/**
 * Callbacks a settings presenter can send to its screen. showPasswordChanged, showLoader,
 * showEmptyState and showError each set a screen state.
 */
interface SettingsView : BaseView {
    fun showProfile(profile: Profile)
    fun showSocialNetworks(socialNetworks: List<SocialNetworkInfo>)
    fun showLanguage(language: String)
    fun showError()
    fun showLanguageCleared()
    fun showLoader()
    fun showEmptyState()
    fun showRestartPrompt()
    fun showSaved()
    fun showGeneralInfo(appGeneralInfo: AppGeneralInfo)
    fun showPasswordChanged()
    fun showMessage(message: String)
}
