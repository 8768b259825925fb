/*
 * Drives a task video screen: each public method runs repository calls inside launchDataLoad and
 * pushes the results to the attached TaskVideoView. The view sits in a nullable field set by
 * setView, and every callback uses a safe call, so results that arrive after setView(null) are
 * dropped. getTask chains three requests (task, discussion, comment count), and each request uses
 * an id taken from the previous result. The like and bookmark methods read the new state back and
 * then update both the count or indicator and the status shown.
 */
package ru.lanrafen.android.ui.tasks.video

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.domain.entity.tasks.Task

class TaskVideoPresenter(private val repository: Repository, scope: CoroutineScope) :
    TaskVideoBasePresenter(scope) {

    private var view: TaskVideoView? = null

    fun setView(view: TaskVideoView?) {
        this.view = view
    }

    override fun getView() = view

    fun validateTask(task: Task) {
        // Tasks already marked "SOLVED" skip validation entirely, so hideProgress is not called on
        // this path.
        if (task.userStatus == "SOLVED") return

        launchDataLoad {
            val taskVerification = repository.validateTask(task.key)
            // Only a successful validation reloads the task and shows the reward, but hideProgress
            // runs in both cases.
            if (taskVerification.validationStatus)  {
                val taskVerificationResult = repository.getTask(task.key)
                view?.showValidatedTask(taskVerificationResult)
                view?.showRewardDarkMatter(taskVerification.rewardDarkMatter)
            }
            view?.hideProgress()
        }
    }

    fun getTaskInfo(task: Task) {
        launchDataLoad {
            getTask(task.key)
        }
    }

    fun refreshTaskInfo(taskKey: String) {
        // This differs from getTaskInfo only in the flags passed to launchDataLoad; both run the
        // same getTask chain.
        launchDataLoad(false, true) {
            getTask(taskKey)
        }
    }

    private suspend fun getTask(taskKey: String) {
        val taskInfo = repository.getTask(taskKey)
        view?.showTask(taskInfo)

        // The discussion lookup needs taskInfo.id rather than the key, so it must follow the task
        // fetch.
        val discussion = repository.getDiscussionByTaskId(taskInfo.id)
        view?.showDiscussion(discussion)
        view?.showLikesCount(discussion.likes.count)
        // An empty status string is shown as no like status; any other value is passed through
        // unchanged.
        if (discussion.likes.status.isEmpty()) view?.showNoLikesStatus()
        else view?.showLikesStatus(discussion.likes.status)
        // The rating shown is the discussion's comment count, with false passed to
        // getCommentsCount.
        val rating = repository.getCommentsCount(discussion.id, false)
        view?.showUpdatedRating(rating)
    }

    fun addDiscussionLikes(discussionId: Int, status: String) {
        launchDataLoad(true, false) {
            val discussion = repository.addDiscussionLikes(discussionId, status)
            view?.showLikesCount(discussion.count)
            // The status shown here comes from the argument, whereas removeDiscussionLikes uses
            // the status returned by the repository.
            if (status.isEmpty()) view?.showNoLikesStatus()
            else view?.showLikesStatus(status)
        }
    }

    fun removeDiscussionLikes(discussionId: Int) {
        launchDataLoad(true, false) {
            val discussion = repository.removeDiscussionLikes(discussionId)
            view?.showLikesCount(discussion.count)
            if (discussion.status.isEmpty()) view?.showNoLikesStatus()
            else view?.showLikesStatus(discussion.status)
        }
    }

    fun getAchievements() {
        launchDataLoad {
            val profileData = repository.getProfile()
            // Nothing is shown when there is no profile or when isEvenId returns false for it.
            if (profileData == null || !isEvenId(profileData)) return@launchDataLoad
            // Reported achievements are filtered out, and an empty remainder shows nothing.
            val achievements = repository.getAchievements().filter { !it.isReported }
            if (achievements.isNotEmpty()) {
                val userId = repository.getCachedUserId()
                view?.showAchievements(achievements, userId)
            }
        }
    }

    fun setAchievementReported(id: Int) {
        launchDataLoad {
            repository.setAchievementReported(id)
        }
    }

    fun getBookmarkStatus(taskKey: String) {
        launchDataLoad(true, false) {
            val isBookmarked = repository.isBookmarkAdded(taskKey)
            if (isBookmarked) view?.showBookmarkSet() else view?.showBookmarkNotSet()
        }
    }

    fun updateBookmarkStatus(taskKey: String, taskId: Int) {
        launchDataLoad(true, false) {
            // addToBookmark is called without checking the current state first. The state read
            // back afterwards decides whether the added or the removed message is shown.
            repository.addToBookmark(taskId)
            val isBookmarked = repository.isBookmarkAdded(taskKey)
            if (isBookmarked) {
                view?.showBookmarkAdded()
                view?.showBookmarkSet()
            } else {
                view?.showBookmarkRemoved()
                view?.showBookmarkNotSet()
            }
        }
    }
}
