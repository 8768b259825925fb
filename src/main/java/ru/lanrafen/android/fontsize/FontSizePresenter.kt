/*
 * Moves font sizes between PreferencesManager and the attached view, keeping a general size and a
 * code size separately. Load methods read a stored value and push it to the view. Save methods
 * only write.
 */
package ru.lanrafen.android.fontsize

import ru.lanrafen.android.achievements.PreferencesManager

class FontSizePresenter(
    private val preferences : PreferencesManager
) : BaseFontSizePresenter() {

    /**
     * Null until FontSizeLayout attaches to a window; loads made while it is null are dropped.
     */
    override var view: FontSizeView? = null

    fun loadCodeFontSize() {
        val fontSize = preferences.getCodeFontSize()
        view?.setFontSize(fontSize)
    }

    fun loadFontSize() {
        val fontSize = preferences.getFontSize()
        view?.setFontSize(fontSize)
    }

    fun saveCodeFontSize(fontSize : Int) {
        preferences.setCodeFontSize(fontSize)
    }

    fun saveFontSize(fontSize : Int) {
        preferences.setFontSize(fontSize)
    }

    override fun detach() {}
}
