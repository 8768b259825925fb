/*
 * Keeps an optional PreferencesView and, when asked, reads the code font size from
 * PreferencesManager and hands it to that view.
 */
package ru.lanrafen.android.ui.ide.code

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.achievements.PreferencesManager

class PreferencesPresenter(
    private val preferences: PreferencesManager,
    scope: CoroutineScope) : PreferencesBasePresenter(scope)
{
    private var view: PreferencesView? = null

    override fun getView() = view

    fun setView(view: PreferencesView?) {
        this.view = view
    }

    /**
     * setView must come first; with a null view the font size is still read but nothing is shown.
     */
    fun applyPreferences() {
        val fontSize = preferences.getCodeFontSize()
        view?.showFontSize(fontSize)
    }
}
