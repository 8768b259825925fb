/*
 * Loads lecture lists from the repository, hands them to an attached view, and decides whether a
 * chosen lecture may be opened. Each public method runs its work inside launchDataLoad from the
 * base class with two flag values, then reports to the view held in a nullable field. With no view
 * attached, the repository is still called but nothing is shown. Search, filter and refresh
 * replace the shown list, while getLectures and paging append to it.
 */
package ru.lanrafen.android.course.lectures

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.domain.entity.lectures.Lecture
import ru.lanrafen.android.domain.entity.profile.Profile

class LecturesPresenter(
    private val repository: Repository,
    scope: CoroutineScope
): LecturesBasePresenter(scope) {

    private var view: LecturesView? = null

    override fun getView() = view

    fun setView(view: LecturesView?) {
        this.view = view
    }

    fun getLectures(query: String, quest: String, level: String, offset: Int, limit: Int) {
        launchDataLoad(true, false) {
            getLectures(false, query, quest, level, offset, limit) {
                view?.appendLectures(it)
            }
        }
    }

    fun checkPossibilityOpenLecture(lecture: Lecture){
        launchDataLoad(true, false) {
            // Any userStatus other than "UNKNOWN" skips the price check. Otherwise the profile's
            // blackMatter must be at least the price: for example, 5 against a price of 10 shows
            // new tasks instead of opening.
            if(lecture.userStatus != "UNKNOWN") checkPreviousLecture(lecture)
            else {
                val profile: Profile = repository.getProfile()
                if(profile.blackMatter < lecture.price) view?.showNewTasks()
                else checkPreviousLecture(lecture)
            }
        }
    }

    fun searchLectures(query: String, quest: String, level: String, offset: Int, limit: Int) {
        launchDataLoad(true, false) {
            getLectures(true, query, quest, level, offset, limit) {
                view?.showLectures(it)
            }
        }
    }

    fun filterLectures(query: String, quest: String, level: String, offset: Int, limit: Int) {
        launchDataLoad(true, false) {
            getLectures(true, query, quest, level, offset, limit) {
                view?.showLectures(it)
            }

        }
    }

    fun refreshLectures(query: String, quest: String, level: String, offset: Int, limit: Int) {
        launchDataLoad(false, true) {
            getLectures(
                false,
                query,
                quest,
                level,
                offset,
                limit
            ) { view?.showLectures(it) }
        }
    }

    fun pagingLectures(query: String, quest: String, level: String, offset: Int, limit: Int) {
        launchDataLoad(false, false) {
            val lectures = repository.getLectures(query, quest, level, offset, limit)
            // An empty page ends the list through onEndOfList rather than showing the empty state
            // the other loaders use.
            if(lectures.isEmpty()) view?.onEndOfList()
            else {
                view?.appendLectures(lectures)
                view?.hideEmptyView()
            }
        }
    }

    private suspend fun getLectures(
        showAnimation: Boolean,
        query: String?,
        quest: String?,
        level: String?,
        offset: Int,
        limit: Int,
        callback: (List<Lecture>) -> Unit
    ) {
        val lectures = repository.getLectures(query, quest, level, offset, limit)
        // The callback runs before the empty check, so an empty result still reaches the view as
        // an empty list to show or append.
        callback(lectures)
        if(lectures.isEmpty()) view?.showEmptyState(showAnimation)
        else view?.hideEmptyView()
    }

    private suspend fun checkPreviousLecture(lecture: Lecture) {
        val prevLecture = repository.getPreviousLecture(lecture.key)
        // The lecture opens only when the previous lecture's status is not "UNKNOWN".
        if(prevLecture.userStatus == "UNKNOWN") view?.showOpenError()
        else view?.openLecture(lecture)
    }

}
