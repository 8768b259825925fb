/*
 * Sends a field's full text into a channel on each change; the other two TextWatcher callbacks do
 * nothing.
 */
package ru.lanrafen.android.extensions2

import android.text.Editable
import android.text.TextWatcher
import kotlinx.coroutines.channels.SendChannel

internal class QueryWatcher(private val channel: SendChannel<String>) : TextWatcher {
    override fun afterTextChanged(s: Editable?) { }

    override fun beforeTextChanged(sequence: CharSequence, start: Int, count: Int, after: Int) { }

    override fun onTextChanged(sequence: CharSequence, start: Int, before: Int, count: Int) {
        // trySend never suspends, so a full or closed channel drops the text silently.
        channel.trySend(sequence.toString())
    }
}
