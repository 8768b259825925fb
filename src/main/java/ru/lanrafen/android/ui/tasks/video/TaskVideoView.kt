/*
 * Callbacks the presenter uses to render task, discussion, likes, bookmark, achievement and reward
 * state.
 */
package ru.lanrafen.android.ui.tasks.video

import ru.lanrafen.android.domain.entity.achievements.Achievement
import ru.lanrafen.android.domain.entity.discussions.Discussion
import ru.lanrafen.android.domain.entity.tasks.Task

interface TaskVideoView {
    fun showRewardDarkMatter(rewardDarkMatter: Int)

    fun showValidatedTask(task: Task)
    fun showNoLikesStatus()
    fun showLikesStatus(status:String)
    fun showLikesCount(count: Int)
    fun showTask(task: Task)
    fun showAchievements(achievements: List<Achievement>, userId: Int)
    fun showBookmarkSet()
    fun showBookmarkAdded()
    fun showBookmarkRemoved()
    fun showBookmarkNotSet()
    fun showDiscussion(discussion: Discussion)
    fun showUpdatedRating(rating: Int)
    /**
     * In the presenter shown, only validateTask calls this, and only for tasks not already solved.
     */
    fun hideProgress()
}
