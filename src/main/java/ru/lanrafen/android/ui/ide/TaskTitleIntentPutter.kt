/*
 * Holds one TaskTitle and, when invoked with an Intent, stores it as the "extra.TASK_TITLE" extra.
 */
package ru.lanrafen.android.ui.ide

import android.content.Intent
import ru.lanrafen.android.domain.entity.tasks.TaskTitle

internal class TaskTitleIntentPutter(private val title: TaskTitle) : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        intent.putExtra("extra.TASK_TITLE", title)
    }
}
