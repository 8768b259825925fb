/*
 * Callbacks for showing available or finished quizzes and for toggling the empty view.
 */
package ru.lanrafen.android.ui.quizzes.app

import ru.lanrafen.android.domain.entity.quiz.Quiz

interface QuizzesView {

    fun showAvailableQuizzes(quizzes: List<Quiz>)

    fun showFinishedQuizzes(quizzes: List<Quiz>)

    fun hideEmptyView()
    fun showEmptyView(searching: Boolean)
}
