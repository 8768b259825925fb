/*
 * Emits an EditText's full text as a Flow on each edit, removing the listener when collection
 * ends.
 */
package ru.lanrafen.android.extensions2

import android.widget.EditText
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.channels.awaitClose

fun EditText.textChangesFlow() = callbackFlow<String> {
    val watcher = QueryWatcher(this)
    addTextChangedListener(watcher)
    awaitClose { removeTextChangedListener(watcher) }
}
