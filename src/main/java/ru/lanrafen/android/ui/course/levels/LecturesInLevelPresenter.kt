/*
 * Drives a screen listing the lectures of one quest level. Each public method runs its repository
 * or preference work inside the base class's launchDataLoad and passes the result to whichever
 * view is attached. Opening a lecture takes two checks: the price check for unopened lectures,
 * then a check of the lecture before it.
 */
package ru.lanrafen.android.ui.course.levels

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.achievements.PreferencesManager
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.domain.entity.lectures.Lecture

class LecturesInLevelPresenter(
    private val repository: Repository,
    scope: CoroutineScope,
    private val preferencesManager: PreferencesManager,
) : LevelBasePresenter(scope) {
    /**
     * Null until setView is called and after setView(null); every view call uses a safe call, so
     * results that arrive with no view attached are dropped.
     */
    private var view: LecturesInLevelView? = null

    override fun getView() = view

    fun setView(view: LecturesInLevelView?) {
        this.view = view
    }

    fun checkIsUserNew() = launchDataLoad(true, false) {
        if (preferencesManager.isUserNew())
            view?.showStartButton()
        else
            view?.showResumeButton()
    }

    // A lecture the user has not opened yet can only be opened with enough black matter
    fun checkPossibilityOpenLecture(lecture: Lecture) = launchDataLoad(true, false) {
        if (lecture.userStatus == "UNKNOWN") {
            val profile = repository.getProfile()
            if (profile.blackMatter >= lecture.price)
                checkPreviousLecture(lecture)
            else view?.showTaskDialog()
        }
        else checkPreviousLecture(lecture)
    }

    private suspend fun checkPreviousLecture(lecture: Lecture) {
        val previousLecture = repository.getPreviousLecture(lecture.key)
        // The lecture opens only if the one before it is not in "UNKNOWN" status; otherwise the
        // view is told to show a load error instead.
        if (previousLecture.userStatus == "UNKNOWN")
            view?.showLoadError()
        else
            view?.openLecture(lecture)
    }

    private suspend fun fetchLectures(language: String, quest: String,
                                      level: String, skip: Int, take: Int,
                                      callback: (List<Lecture>) -> Unit) {
        // The callback runs in the same coroutine once getLectures returns; all three callers pass
        // an empty language.
        callback(repository.getLectures(language, quest, level, skip, take))
    }

    fun loadLectures(quest: String, level: String, skip: Int, take: Int) =
        launchDataLoad(true, false) {
            fetchLectures("", quest, level, skip, take) {
                view?.appendLectures(it)
            }
        }

    fun loadQuestLevel(key: String, questId: Int) = launchDataLoad {
        val level = repository.getQuestLevel(key, questId)
        view?.setQuestLevel(level)
    }

    fun loadRecommendLecture() = launchDataLoad(true, false) {
        val recommendLectures = repository.getRecommendedLectures()
        // Only the first recommended lecture is opened. Marking the user as not new afterwards
        // makes a later checkIsUserNew show the resume button.
        val lecture = recommendLectures[0]
        preferencesManager.setUserIsNotNew()
        view?.showResumeButton()
        view?.openLectureFromLevel(lecture)
    }

    fun loadPagingLectures(quest: String, level: String,  skip: Int, take: Int) =
        launchDataLoad(false, false) {
            fetchLectures("", quest, level, skip, take) {
                // An empty page clears the list through resetLectures rather than calling
                // replaceLectures with nothing.
                if (it.isEmpty()) view?.resetLectures()
                else view?.replaceLectures(it)
            }
        }

    fun refreshLectures(quest: String, level: String, skip: Int, take: Int) =
        launchDataLoad(false, true) {
            fetchLectures("", quest, level, skip, take) {
                view?.showLectures(it)
            }
        }
}
