/*
 * Opens the screen that matches a task's type and hands the task over in the "extra.TASK" intent
 * extra. The check on the user status runs before anything else. PRACTIC, BONUS, BIG_PROJECT and
 * HOMEWORK tasks share the IDE screen. VIDEO tasks pick a player by their link. TaskNavigator
 * gives the same call to code that holds a context as an argument.
 */
package ru.lanrafen.android.core

import android.content.Context
import android.content.Intent
import ru.lanrafen.android.domain.entity.tasks.Task
import ru.lanrafen.android.ui.ide.IDEActivity
import ru.lanrafen.android.ui.tasks.typing.TaskTypingActivity
import ru.lanrafen.android.ui.tasks.video.TaskVideoExoPlayerActivity
import ru.lanrafen.android.ui.tasks.video.TaskVideoYoutubeActivity

fun Context.showTaskActivity(task: Task) {
    // tasks with an unknown or preassigned user status open nothing
    if (task.userStatus != "UNKNOWN" && task.userStatus != "PREASSIGNED") {
        // Any type not listed below reaches the empty else branch, so no activity starts.
        when (task.type) {
            "PRACTIC" -> {
                startActivity(Intent(this, IDEActivity::class.java).apply { putExtra("extra.TASK", task) }, null)
            }
            "TYPING" -> {
                startActivity(Intent(this, TaskTypingActivity::class.java).apply { putExtra("extra.TASK", task) }, null)
            }
            "VIDEO" -> {
                // A link with this substring anywhere in it opens the YouTube activity, and every
                // other link uses the ExoPlayer activity.
                if (task.videoLink.contains("youtu")) {
                    startActivity(Intent(this, TaskVideoYoutubeActivity::class.java).apply { putExtra("extra.TASK", task) }, null)
                } else {
                    startActivity(Intent(this, TaskVideoExoPlayerActivity::class.java).apply { putExtra("extra.TASK", task) }, null)
                }
            }
            "BONUS", "BIG_PROJECT", "HOMEWORK" -> {
                // These types open the same IDE screen as PRACTIC.
                startActivity(Intent(this, IDEActivity::class.java).apply { putExtra("extra.TASK", task) }, null)
            }
            else -> {}
        }
    }
}

/**
 * The same navigation for callers that pass the context as an argument.
 */
object TaskNavigator {
    /**
     * This only delegates to the Context extension above, so both entry points route tasks the
     * same way.
     */
    fun showTaskActivity(context: Context, task: Task) = context.showTaskActivity(task)
}
