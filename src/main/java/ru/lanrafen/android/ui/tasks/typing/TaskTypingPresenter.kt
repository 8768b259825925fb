/*
 * Drives the typing-task screen. Each method runs its repository calls inside launchDataLoad and
 * pushes the results to the view held in a nullable field that setView sets. Every view call is
 * null-safe, so results that arrive after setView(null) are dropped. getTaskInfo repeats the
 * achievement lookup of getAchievements after it loads the template and the discussion.
 */
package ru.lanrafen.android.ui.tasks.typing

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.achievements.PreferencesManager
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.domain.entity.tasks.Task

class TaskTypingPresenter(
    private val repository: Repository,
    scope: CoroutineScope,
    private val preferencesManager: PreferencesManager
) : TaskTypingBasePresenter(scope) {
    /**
     * Null until setView runs; while it is null, every result below is silently discarded.
     */
    private var view: TaskTypingView? = null

    override fun getView(): TaskTypingView? = view

    fun setView(view: TaskTypingView?) {
        this.view = view
    }

    fun loadDarkMatter() {
        view?.showDarkMatter(preferencesManager.getCodeFontSize())
    }

    fun validateTask(task: Task) {
        // Tasks already marked "SOLVED" return before any coroutine starts, so no validation
        // request or reward display happens.
        if (task.userStatus == "SOLVED") return
        launchDataLoad(false, false) {
            val result = repository.validateTask(task.key)
            // A failed validation shows neither the task nor a reward, yet hideLoading below still
            // runs.
            if (result.validationStatus) {
                // Re-fetched by key so the view receives the task as stored after validation
                // rather than the passed-in copy.
                val updatedTask = repository.getTask(task.key)
                view?.showTask(updatedTask)
                view?.showRewardDarkMatter(result.rewardDarkMatter)
            }
            view?.hideLoading()
        }
    }

    fun setAchievementReported(id: Int) {
        launchDataLoad(false, false) {
            repository.setAchievementReported(id)
        }
    }

    fun updateBookmarkStatus(key: String, id: Int) {
        launchDataLoad(true, false) {
            // The add call runs without checking the current state, and the outcome is read back:
            // if isBookmarkAdded then returns true, the added toast shows; otherwise the removed
            // toast shows.
            repository.addToBookmark(id)
            val isActiveBookmark = repository.isBookmarkAdded(key)
            if (isActiveBookmark) {
                view?.showBookmarkAddedToast()
                view?.setBookmarkActive()
            } else {
                view?.showBookmarkRemovedToast()
                view?.setBookmarkInactive()
            }
        }
    }

    fun getAchievements() {
        launchDataLoad(true, false) {
            val profile = repository.getProfile()
            // With no profile, or one that isEvenId rejects, the request ends without
            // showing anything.
            if (profile == null || !isEvenId(profile)) return@launchDataLoad

            val achievements = repository.getAchievements()
                .filter { !it.isReported }
            if (achievements.isNotEmpty()) {
                val userId = repository.getCachedUserId()
                view?.showAchievements(achievements, userId)
            }
        }
    }

    fun getBookmarkStatus(key: String) {
        launchDataLoad(true, false) {
            val isActiveBookmark = repository.isBookmarkAdded(key)
            if (isActiveBookmark) {
                view?.setBookmarkActive()
            } else {
                view?.setBookmarkInactive()
            }
        }
    }

    fun getTaskInfo(task: Task) {
        launchDataLoad(true, false) {
            // Template and discussion are shown before the profile check, so they still appear
            // when the achievement step exits early.
            val taskTemplate = repository.getTaskTemplate(task.key)
            view?.showTaskTemplate(taskTemplate)

            val discussion = repository.getDiscussionByTaskId(task.id)
            view?.showDiscussion(discussion)

            val profile = repository.getProfile()
            if (profile == null || !isEvenId(profile)) return@launchDataLoad

            val achievements = repository.getAchievements()
                .filter { !it.isReported }
            if (achievements.isNotEmpty()) {
                val userId = repository.getCachedUserId()
                view?.showAchievements(achievements, userId)
            }
        }
    }

    fun addDiscussionLikes(id: Int, status: String) {
        launchDataLoad(true, false) {
            repository.addDiscussionLikes(id, status)
        }
    }
}
