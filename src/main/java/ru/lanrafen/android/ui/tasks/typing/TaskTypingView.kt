/*
 * Callbacks the typing-task presenter calls to update the screen: the task, its template and
 * discussion, dark matter amounts, bookmark state and toasts, the end of loading, and pending
 * achievements with the user's id.
 */
package ru.lanrafen.android.ui.tasks.typing

import ru.lanrafen.android.domain.entity.achievements.Achievement
import ru.lanrafen.android.domain.entity.discussions.Discussion
import ru.lanrafen.android.domain.entity.tasks.Task
import ru.lanrafen.android.domain.entity.tasks.TaskTemplate

interface TaskTypingView {
    fun showTask(task: Task)
    fun showDiscussion(discussion: Discussion)
    fun showDarkMatter(darkMatter: Int)
    fun showRewardDarkMatter(darkMatter: Int)
    fun hideLoading()
    fun setBookmarkActive()
    fun setBookmarkInactive()
    fun showBookmarkAddedToast()
    fun showBookmarkRemovedToast()
    fun showTaskTemplate(taskTemplate: TaskTemplate)
    fun showAchievements(achievements: List<Achievement>, userId: Int)
}
