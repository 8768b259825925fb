/*
 * Lists the callbacks MainPresenter2 calls on the main screen: loading toggles, the level counter,
 * tab selection, an empty state, and display of lectures, achievements, tasks, questions, posts
 * and profiles.
 */
package ru.lanrafen.android.ui.main

import ru.lanrafen.android.domain.entity.achievements.Achievement
import ru.lanrafen.android.domain.entity.groups.Post
import ru.lanrafen.android.domain.entity.lectures.Lecture
import ru.lanrafen.android.domain.entity.profile.Profile
import ru.lanrafen.android.domain.entity.questions.Question
import ru.lanrafen.android.domain.entity.tasks.Task

interface MainView {

    fun showLoading()
    fun hideLoading()
    fun showCounter(count: Int)
    fun showTab(currentItem: Int)
    fun showEmptyState()

    fun showLecture(item: Lecture)
    fun openLecture(item: Lecture)
    /**
     * In getAchievements this parameter receives the cached user id.
     */
    fun showAchievements(item: List<Achievement>, unreadAchievementCount: Int)

    fun showTask(item: Task)
    fun showQuestion(item: Question)
    fun showPost(item: Post)

    fun showProfile(item: Profile)
    fun showUserProfile(item: Profile)
}
