/*
 * An EditText that passes a Back key press, seen before the input method handles it, to an
 * optional callback and then continues normal pre-IME handling.
 */
package ru.lanrafen.android.widgets.text

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText

class IMEEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        AppCompatEditText(context, attrs, defStyleAttr) {

    private var hideKeyboardListener: (() -> Unit)? = null

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        // Fires on both key down and key up, since the action is not checked.
        if (event?.keyCode == KeyEvent.KEYCODE_BACK) {
            hideKeyboardListener?.invoke()
        }

        return super.onKeyPreIme(keyCode, event)
    }

    fun setHideKeyboardListener(l: () -> Unit) {
        hideKeyboardListener = l
    }

}
