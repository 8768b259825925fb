/*
 * Backs the app settings screen. loadAppSettingsParams reads the stored preferences and passes
 * each one to the attached view. The other calls write the user's choices back through
 * PreferencesManager. The view comes from setView and may be null; then every view update is
 * skipped, but preference writes still happen.
 */
package ru.lanrafen.android.ui.settings.app

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.achievements.PreferencesManager
import ru.lanrafen.android.achievements.ThemeManager
import ru.lanrafen.android.domain.entity.settings.LanguageItem

class AppSettingPresenter(
    private val preferencesManager: PreferencesManager,
    private val themeManager: ThemeManager,
    scope: CoroutineScope,
) : BaseSettingsPresenter(scope){

    /**
     * Returned by getView. It stays null until setView is called and can be set back to null.
     */
    private var view: AppSettingsView? = null

    override fun getView() = view

    fun setView(view: AppSettingsView?) {
        this.view = view
    }


    /**
     * Inside launchDataLoad, reads dark theme, notifications, font size, code font size and
     * language in that order, handing each value to the view right after it is read.
     */
    fun loadAppSettingsParams(){
        launchDataLoad {
            val isDarkMode = preferencesManager.isDarkTheme()
            view?.setDarkTheme(isDarkMode)
            val notificationsState = preferencesManager.isNotificationsEnabled()
            view?.setNotificationsEnabled(notificationsState)
            val fontSize = preferencesManager.getFontSize()
            view?.setFontSize(fontSize)
            val codeFontSize = preferencesManager.getCodeFontSize()
            view?.setCodeFontSize(codeFontSize)
            val currentLang = preferencesManager.getAppLanguage()
            // An empty stored language means none was chosen, so the label is reset rather than
            // shown blank.
            if (currentLang.isNotEmpty()) {
                view?.setLanguageName(currentLang)
            } else {
                view?.resetLanguageName()
            }
        }
    }

    /**
     * Stores only the item's key, while the view receives the item's locale.
     */
    fun setAppLanguage(languageItem: LanguageItem){
        launchDataLoad {
            val langKey = languageItem.key
            preferencesManager.setAppLanguage(langKey)
            val langLocale = languageItem.locale
            view?.setLocale( langLocale)
        }

    }

    /**
     * Saves the choice before themeManager.applyNightMode() runs.
     */
    fun applyDarkMode(isDark: Boolean) {
        preferencesManager.setDarkTheme(isDark)
        themeManager.applyNightMode()
    }


    /**
     * Writes only the notifications setting, from the switch state.
     */
    fun setBooleanPreference(checkState: Boolean){
        preferencesManager.setNotificationsEnabled(checkState)
    }

}
