/*
 * A second Intent callback that ignores its argument and does nothing.
 */
package ru.lanrafen.android.extensions2

import android.content.Intent

object IntentNoOpAction2 : (Intent) -> Unit {
    override fun invoke(intent: Intent) {}
}
