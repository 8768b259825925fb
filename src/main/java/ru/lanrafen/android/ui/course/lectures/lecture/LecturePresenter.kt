/*
 * Loads a lecture and its related data from a Repository and pushes each result to an attached
 * LectureView. The public methods are entry points called from the view. Most of them wrap their
 * repository calls in launchDataLoad from the base class, while openLecture launches on the given
 * scope and handles its own errors. The view, the last stored lecture and the loading flag are
 * shared mutable state, and every view call is null-safe, so results are dropped until setView
 * attaches a view. getLecture is the main pipeline, and loadLecture and refreshLecture lead into
 * it.
 */
package ru.lanrafen.android.ui.course.lectures.lecture

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import retrofit2.HttpException
import ru.lanrafen.android.base.BaseView
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.domain.entity.lectures.Lecture
import ru.lanrafen.android.domain.entity.quests.QuestShort
import ru.lanrafen.android.core.ErrorMessages
import ru.lanrafen.android.achievements.PreferencesManager

class LecturePresenter(
    private val repository: Repository,
    private val scope: CoroutineScope,
    private val preferencesManager: PreferencesManager
) : LectureBasePresenter(scope) {

    /**
     * Nullable so the presenter can outlive its view; setView(null) detaches it.
     */
    private var view: LectureView? = null
    /**
     * Written only in getLecture, which stores the result of getPreviousLecture here, and read
     * only by updateLevel.
     */
    private var lecture: Lecture? = null
    /**
     * Set true by openLecture before an unassigned lecture is loaded and false for an assigned
     * one; getLecture calls showLectureContent only while it is true.
     */
    private var loading = false

    private fun Lecture.hasKey(): Boolean = key.isNotEmpty()

    private fun Lecture.isAssigned(): Boolean = userStatus == "ASSIGNED"

    /**
     * Example: lesson 0 with level 3 gives true; lesson 0 with level 0, or lesson 2 with level 3,
     * gives false.
     */
    private fun QuestShort.isLevelIntro(): Boolean = lesson == 0 && level != 0

    private fun updateLevel(lecture: Lecture) {
        // Reads the stored lecture, not the argument, so showPosition gets the level of whatever
        // getLecture last stored; skipped when that lecture is null or its key is empty.
        if (!this.lecture?.key.isNullOrEmpty()) {
            this.lecture?.level?.let { oldLevel ->
                view?.showPosition(oldLevel.id)
            }
        }
        lecture.level?.let { newLevel ->
            view?.setScore(newLevel.id)
        }
    }

    private fun loadLecture(key: String) {
        getLecture(key, showProgress = true, isRefresh = false)
    }

    /**
     * Runs its steps in order inside one launchDataLoad block, so each repository call waits for
     * the one before it. The discussion id feeds the comments count, and the fresh key feeds the
     * previous and next lookups. loadLecture passes progress on and refresh off, refreshLecture
     * the reverse.
     */
    private fun getLecture(key: String, showProgress: Boolean, isRefresh: Boolean) {
        launchDataLoad(showProgress, isRefresh) {
            val freshLecture = repository.getLecture(key)
            if (loading) {
                view?.showLectureContent(freshLecture)
            }
            val discussion = repository.getDiscussionByLectureId(freshLecture.id)
            view?.showDiscussion(discussion)
            val aggregate = discussion.likes
            view?.setPageCount(aggregate.count)
            // An empty status hides retry; any other status text is passed to showMessage.
            if (aggregate.status.isEmpty()) {
                view?.hideRetry()
            } else {
                view?.showMessage(aggregate.status)
            }
            val commentsAmount = repository.getCommentsCount(discussion.id, false)
            view?.showLectureCount(commentsAmount)
            view?.showLectureItem(freshLecture)
            val previousLecture = repository.getPreviousLecture(freshLecture.key)
            lecture = previousLecture
            val nextLecture = repository.getNextLecture(freshLecture.key)
            // A neighbouring lecture with an empty key goes to a different view method than one
            // with a key.
            if (previousLecture.hasKey()) view?.showLectureTitle(previousLecture)
            else view?.openLecture(previousLecture)
            if (nextLecture.hasKey()) view?.showLectureDetails(nextLecture)
            else view?.showNextLecture(nextLecture)
            val lectureQuest = freshLecture.quest
            // Suspends in the same block, so quizzes are requested only after the tasks are shown
            // or loading is hidden.
            fetchLectureTasks(lectureQuest)
            val lectureQuizzes = repository.getLectureQuizzes(lectureQuest.id, lectureQuest.level, lectureQuest.lesson)
            if (lectureQuizzes.isNotEmpty()) view?.showQuizzes(lectureQuizzes)
            else view?.showCompleted()
        }
    }

    /**
     * The same task fetch as in getLecture, run on its own with progress shown.
     */
    fun getLectureTasks(lecture: Lecture) {
        launchDataLoad(true, false) {
            fetchLectureTasks(lecture.quest)
        }
    }

    fun getUserId(): Int = repository.getCachedUserId()

    override fun getView(): LectureView? = view

    /**
     * Three outcomes: an empty key only hides achievements; an assigned lecture is reloaded with
     * loading cleared; any other lecture is first opened through the repository and then loaded
     * with loading set.
     */
    fun openLecture(lecture: Lecture) {
        if (!lecture.hasKey()) {
            view?.hideAchievements()
            return
        }
        if (lecture.isAssigned()) {
            loading = false
            loadLecture(lecture.key)
            return
        }
        // activeView is captured once, so cancelRequests in finally reaches the same view that
        // showed progress even if setView swaps or clears the view meanwhile.
        scope.launch {
            val activeView = view as BaseView?
            try {
                activeView?.showContent()
                // Set before loadLecture so that the getLecture it starts calls
                // showLectureContent.
                loading = true
                val quest = lecture.quest
                repository.openLecture(quest.key, quest.level, quest.lesson)
                loadLecture(lecture.key)
                if (quest.isLevelIntro()) {
                    updateLevel(lecture)
                    val userProfile = repository.getProfile()
                    if (userProfile.level == 2) {
                        view?.showEmptyState()
                    }
                    view?.setLectureProgress(userProfile.level)
                }
                // The price is used both as the shown value and as the scroll target.
                val totalLectures = lecture.price
                view?.showLecturePrice(totalLectures)
                view?.showTitle(lecture.key)
                view?.scrollToLecture(totalLectures)
                view?.onLectureOpened()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                e.printStackTrace()
                // HTTP errors bypass handleError. Only a 400 whose body parses to
                // NOT_ENOUGH_DARK_MATTER reaches the view; any other HTTP error is only printed.
                if (e is HttpException) {
                    e.response()?.let { response ->
                        if (response.code() == 400) {
                            val errorBody = response.errorBody()
                            // A missing error body is parsed as an empty string.
                            val responseBody = errorBody?.string() ?: ""
                            val code = ErrorMessages.parseErrorCode(responseBody)
                            if (code == "NOT_ENOUGH_DARK_MATTER") {
                                view?.showSuccess()
                            }
                        }
                    }
                } else activeView?.let { handleError(it, e) }
            } finally {
                // Runs on success, failure and cancellation alike.
                activeView?.cancelRequests()
            }
        }
    }

    fun refreshLecture(key: String) {
        getLecture(key, showProgress = false, isRefresh = true)
    }

    fun removeDiscussionLikes(id: Int) {
        launchDataLoad(true, false) {
            val result = repository.removeDiscussionLikes(id)
            view?.setPageCount(result.count)
            if (result.status.isEmpty()) {
                view?.hideRetry()
            } else {
                view?.showMessage(result.status)
            }
        }
    }

    fun setAchievementReported(achievementId: Int) {
        launchDataLoad(false, false) {
            repository.setAchievementReported(achievementId)
        }
    }

    fun setView(view: LectureView?) {
        this.view = view
    }

    fun updateBookmarkStatus(key: String, questId: Int) {
        launchDataLoad(true, false) {
            repository.addToBookmark(questId)
            if (repository.isBookmarkAdded(key)) {
                view?.showError()
                view?.clearLectures()
            } else {
                view?.showRetry()
                view?.showLoading()
            }
        }
    }

    fun addDiscussionLikes(id: Int, status: String) {
        launchDataLoad(true, false) {
            val result = repository.addDiscussionLikes(id, status)
            view?.setPageCount(result.count)
            // Branches on the status argument, whereas removeDiscussionLikes branches on the
            // status returned in its result.
            if (status.isEmpty()) {
                view?.hideRetry()
            } else {
                view?.showMessage(status)
            }
        }
    }

    /**
     * Keeps only tasks whose type is one of the six listed strings. If none remain, including when
     * the list is empty, loading is hidden instead of showing tasks.
     */
    private suspend fun fetchLectureTasks(quest: QuestShort) {
        val tasks = repository.getLectureTasks(quest.key, quest.level, quest.lesson)
        val visibleTasks = tasks.filter { task ->
            task.type == "PRACTIC" || task.type == "VIDEO" || task.type == "TYPING"
                    || task.type == "HOMEWORK" || task.type == "BONUS" || task.type == "BIG_PROJECT"
        }
        if (visibleTasks.isNotEmpty()) {
            view?.showTasks(visibleTasks)
        } else {
            view?.hideLoading()
        }
    }

    fun getAchievements() {
        launchDataLoad(false, false) {
            // Returns early when there is no cached profile or isEvenId rejects it, so
            // getAchievements is then never called.
            val profile = repository.getCachedProfile() ?: return@launchDataLoad
            if (!isEvenId(profile)) return@launchDataLoad
            val achievements = repository.getAchievements()
            // Only achievements whose isReported flag is false are passed to the view.
            val unreported = achievements.filter { !it.isReported }
            if (unreported.isNotEmpty()) {
                val userId = repository.getCachedUserId()
                view?.showAchievements(unreported, userId)
            }
        }
    }

    fun getBookmarkStatus(key: String) {
        launchDataLoad(true, false) {
            if (repository.isBookmarkAdded(key)) view?.clearLectures()
            else view?.showLoading()
        }
    }

    fun getCommentsCount(id: Int) {
        launchDataLoad(false, false) {
            val commentsCount = repository.getCommentsCount(id, false)
            view?.showLectureCount(commentsCount)
        }
    }

    fun showUserLevel() {
        // The value from getFontSize is passed to setCurrentLecture unchanged and synchronously,
        // without launchDataLoad.
        val userLevel = preferencesManager.getFontSize()
        view?.setCurrentLecture(userLevel)
    }
}
