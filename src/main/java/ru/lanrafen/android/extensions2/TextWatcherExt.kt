/*
 * EditText listeners built on TextWatcher: plain after-change callbacks, and a watcher that also
 * reports where the change happened. Every variant runs in afterTextChanged, the point where the
 * Editable may be changed safely.
 */
package ru.lanrafen.android.extensions2

import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.widget.EditText

/**
 * A TextWatcher where only afterTextChanged does something.
 */
private class AfterTextWatcher(private val after: (Editable?) -> Unit) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    /**
     * The other callbacks are empty, so only the finished text reaches the lambda.
     */
    override fun afterTextChanged(s: Editable?) = after(s)
}

/**
 * Each call adds another watcher; the returned Unit is not a handle for removing it.
 */
fun EditText.addAfterTextChanged(action: (Editable?) -> Unit) = addTextChangedListener(AfterTextWatcher(action))

/**
 * Gets the whole text after every change, an empty text included.
 */
fun EditText.addWithEmptyTextChanged(action: (String) -> Unit) = addAfterTextChanged { action(it.toString()) }

/**
 * Only tells that the text changed.
 */
fun EditText.addEmptyTextChanged(action: () -> Unit) = addAfterTextChanged { action() }

/**
 * callback gets the text, where the change starts, how many chars were inserted and whether chars
 * were removed. It runs from afterTextChanged, where the text may be edited again.
 */
fun addPairsWatcher(editText: EditText, callback: (CharSequence, Int, Int, Boolean) -> Unit) {
    editText.addTextChangedListener(object : TextWatcher {
        // onTextChanged stores the change in these fields, and afterTextChanged, which runs next
        // for the same edit, reads them.
        private var start = 0
        private var count = 0
        private var removed = false

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            this.start = start
            this.count = count
            // Typing one char gives before 0, count 1, so removed is false. Deleting one gives
            // before 1, count 0, so removed is true. Replacing two chars with one gives removed
            // true and count 1.
            removed = before > count
        }

        override fun afterTextChanged(s: Editable?) {
            if (s != null) callback(s, start, count, removed)
        }
    })
}

/**
 * Runs action when the keyboard's done key is pressed.
 */
fun EditText.addActionDoneListener(action: () -> Unit) {
    setOnEditorActionListener { _, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_DONE) action()
        // Returning true consumes only the done action; other actions go on to default handling.
        actionId == EditorInfo.IME_ACTION_DONE
    }
}
