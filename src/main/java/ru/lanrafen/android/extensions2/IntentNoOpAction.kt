/*
 * An Intent handler that does nothing, for use where an action is required.
 */
package ru.lanrafen.android.extensions2

import android.content.Intent

object IntentNoOpAction : (Intent) -> Unit {
    override fun invoke(intent: Intent) {}
}
