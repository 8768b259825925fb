/*
 * Holds one Discussion and, when invoked with an Intent, stores it as the "extra.DISCUSSION"
 * extra.
 */
package ru.lanrafen.android.ui.ide

import android.content.Intent
import ru.lanrafen.android.domain.entity.discussions.Discussion

internal class DiscussionIntentPutter(private val discussion: Discussion) : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        intent.putExtra("extra.DISCUSSION", discussion)
    }
}
