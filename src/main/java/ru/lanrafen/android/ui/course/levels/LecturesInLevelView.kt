/*
 * Callbacks through which the level screen's presenter pushes lectures, paging outcomes, button
 * labels, dialogs and navigation into LecturesInLevelActivity.
 */
package ru.lanrafen.android.ui.course.levels

import ru.lanrafen.android.domain.entity.lectures.Lecture
import ru.lanrafen.android.domain.entity.quests.QuestLevel

interface LecturesInLevelView {
    fun showLectures(lectures: List<Lecture>)
    fun appendLectures(list: List<Lecture>)
    /**
     * The presenter calls this to signal that paging has ended.
     */
    fun resetLectures()

    fun replaceLectures(lectures: List<Lecture>)
    fun setQuestLevel(questLevel: QuestLevel)
    fun showResumeButton()
    fun showStartButton()
    fun openLecture(lecture: Lecture)
    fun openLectureFromLevel(lecture: Lecture)
    fun showTaskDialog()
    fun showLoadError()
}
