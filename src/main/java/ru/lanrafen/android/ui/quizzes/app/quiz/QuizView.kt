/*
 * Lists the callbacks a quiz screen implements for QuizAppPresenter: questions and answer results,
 * discussion, comment and like counts, like status and bookmark state.
 */
package ru.lanrafen.android.ui.quizzes.app.quiz

import ru.lanrafen.android.domain.entity.discussions.Discussion
import ru.lanrafen.android.domain.entity.quiz.Quiz
import ru.lanrafen.android.domain.entity.quiz.QuizQuestion
import ru.lanrafen.android.domain.entity.quiz.QuizQuestionResult

interface QuizView {
    fun enableBookmark()
    fun disableBookmark()
    fun showQuiz(quiz: Quiz)
    fun showBookmarked()
    fun showUnbookmarked()
    fun showQuestions(quiz: List<QuizQuestion>)
    fun showDiscussion(discussion: Discussion)
    fun showQuestionResult(result: QuizQuestionResult)
    fun showCommentsCount(count: Int)
    fun showLikesCount(count: Int)
    /**
     * The presenter calls this only with a non-empty status; an empty one goes to showNoLikeStatus
     * instead.
     */
    fun showLikeStatus(status: String)
    fun showNoLikeStatus()
}
