/*
 * Callbacks the settings presenter uses to push stored values, font sizes, and language or locale
 * changes into the app settings screen.
 */
package ru.lanrafen.android.ui.settings.app

import java.util.Locale
import ru.lanrafen.android.base.BaseView

interface AppSettingsView : BaseView {

    fun setNotificationsEnabled(isEnabled: Boolean)
    fun setDarkTheme(isEnabled: Boolean)
    fun setFontSize(value: Int)
    fun setCodeFontSize(value:Int)
    fun setLocale(locale: Locale)
    fun setLanguageName(language: String)
    fun resetLanguageName()
}
