package ru.lanrafen.android.ui.ide.code

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.achievements.PreferencesManager

class PreferencesPresenter(
    private val preferences: PreferencesManager,
    scope: CoroutineScope) : PreferencesBasePresenter(scope)
{
    override var view: PreferencesView? = null

    fun applyPreferences() {
        val fontSize = preferences.getCodeFontSize()
        view?.showFontSize(fontSize)
    }
}
