/*
 * Reads the stored font size from PreferencesManager and passes it to the registered
 * FontSizeListener. If no listener has been set, the value is read and then dropped.
 */
package ru.lanrafen.android.ui.question.info

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.achievements.PreferencesManager

class FontSizePresenter(
        private val preferencesManager: PreferencesManager,
        scope: CoroutineScope
) : ScopedQuestionPresenter(scope) {
    private var listener: FontSizeListener? = null

    /**
     * Returns null until setListener has been called, and after it is called with null.
     */
    override fun getView(): FontSizeListener? {
        return listener
    }

    fun setListener(listener: FontSizeListener?) {
        this.listener = listener
    }

    fun applySavedFontSize() {
        val fontSize = preferencesManager.getFontSize()
        listener?.onFontSizeChanged(fontSize)
    }
}
