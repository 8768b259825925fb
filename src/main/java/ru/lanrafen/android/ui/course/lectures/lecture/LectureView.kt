/*
 * Declares the display operations a lecture screen offers its presenter: lecture content and
 * navigation, quizzes, tasks, achievements, discussion, progress, score, price, loading, error and
 * retry states. LectureBasePresenter is typed on this interface, so a presenter built on it drives
 * the screen only through these calls.
 */
package ru.lanrafen.android.ui.course.lectures.lecture

import ru.lanrafen.android.domain.entity.achievements.Achievement
import ru.lanrafen.android.domain.entity.discussions.Discussion
import ru.lanrafen.android.domain.entity.lectures.Lecture
import ru.lanrafen.android.domain.entity.quiz.Quiz
import ru.lanrafen.android.domain.entity.tasks.Task

interface LectureView {
    fun showAchievements(achievements: List<Achievement>, pages: Int)
    fun setLectureProgress(progress: Int)
    fun showMessage(message: String)
    fun showLecture(lecture: Lecture)
    fun showLectureItem(lecture: Lecture)
    fun showPosition(position: Int)
    fun showQuizzes(quizzes: List<Quiz>)
    fun showLectureContent(lecture: Lecture)
    fun showSuccess()
    fun showCompleted()
    fun showQuizError()
    fun onLectureOpened()
    fun hideAchievements()
    fun showLectureTitle(lecture: Lecture)
    fun showLectureDetails(lecture: Lecture)
    /**
     * Loading and retry each have a show and a matching hide call, and the interface offers no
     * other way to clear them, so the presenter must issue the hide itself.
     */
    fun showLoading()
    fun hideLoading()
    fun setPageCount(pages: Int)
    fun showDiscussion(discussion: Discussion)
    fun showError()
    fun setScore(amount: Int)
    fun showNextLecture(lecture: Lecture)
    fun clearLectures()
    fun setLectureStatus(status: Int)
    fun showRetry()
    fun hideRetry()
    fun showLectureCount(count: Int)
    fun showTitle(questTitle: String)
    fun setCurrentLecture(position: Int)
    fun scrollToLecture(position: Int)
    fun showTasks(tasks: List<Task>)
    fun openLecture(lecture: Lecture)
    fun showEmptyState()
    fun showLecturePrice(price: Int)
}
