/*
 * Shows the keyboard when the attached view gains focus; losing focus does nothing.
 */
package ru.lanrafen.android.widgets.search

import android.view.View
import ru.lanrafen.android.extensions2.showKeyboard

internal object MaterialSearchViewFocusListener : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        if (hasFocus) view.showKeyboard()
    }

}
