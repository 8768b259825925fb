/*
 * Drives the quiz screen: each public method runs repository calls inside launchDataLoad on the
 * given scope, then pushes the results to the attached QuizView. While no view is attached, the
 * repository calls still run but nothing is shown. An empty like-status string is treated as "not
 * liked".
 */
package ru.lanrafen.android.ui.quizzes.app.quiz

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.domain.entity.quiz.Quiz

class QuizAppPresenter(private val repository: Repository, scope: CoroutineScope) : QuizBasePresenter(scope) {
    /**
     * Kept nullable so the screen can detach with setView(null); every update uses a safe call and
     * is skipped while it is null.
     */
    private var view: QuizView? = null

    fun setView(view: QuizView?) {
        this.view = view
    }

    override fun getView(): QuizView? {
        return view
    }

    fun getQuizData(quiz: Quiz, fromCache: Boolean) {
        launchDataLoad(true, false) {
            // Only a fresh open records the start under the quiz key; a cached reopen skips this
            // but still reloads questions and discussion.
            if (!fromCache) repository.setQuizStart(quiz.key)
            view?.showQuestions(repository.getQuizQuestions(quiz.id))

            // The discussion must load before the comment count, because that count is keyed by
            // the discussion id, not the quiz id.
            val discussion = repository.getDiscussionByQuizIdAsync(quiz.id)
            view?.showDiscussion(discussion)
            val likes = discussion.likes
            view?.showLikesCount(likes.count)

            if (likes.status.isEmpty()) view?.showNoLikeStatus() else view?.showLikeStatus(likes.status)
            view?.showCommentsCount(repository.getCommentsCount(discussion.id, false))
            if (repository.isBookmarkAdded(quiz.key)) {
                view?.showBookmarked()
            } else view?.showUnbookmarked()
        }
    }

    fun setQuestionAnswer(quizId: Int, questionId: Int, answerId: Int) {
        launchDataLoad(true, false) {
            val results = repository.setQuestionAnswer(quizId, questionId, answerId)
            // Only the first returned result is passed to the view.
            view?.showQuestionResult(results[0])
        }
    }

    fun updateBookmarkStatus(quizKey: String, id: Int) {
        launchDataLoad(true, false) {
            repository.addToBookmark(id)
            // The state is read back after the add, so the icon reflects what the repository
            // stored rather than assuming success.
            if (repository.isBookmarkAdded(quizKey)) {
                view?.enableBookmark()
                view?.showBookmarked()
            } else {
                view?.disableBookmark()
                view?.showUnbookmarked()
            }

        }
    }

    fun getCommentsCount(id: Int) {
        launchDataLoad(false, false) {
            val count = repository.getCommentsCount(id, false)
            view?.showCommentsCount(count)
        }
    }

    fun addDiscussionLikes(id: Int, status: String) {
        launchDataLoad(true, false) {
            val likes = repository.addDiscussionLikes(id, status)
            view?.showLikesCount(likes.count)
            // Shows the status that was sent, not likes.status; removal instead shows the status
            // the repository returns.
            if (status.isEmpty()) view?.showNoLikeStatus() else view?.showLikeStatus(status)
        }
    }

    fun removeDiscussionLikes(id: Int) {
        launchDataLoad(true, false) {
            val likes = repository.removeDiscussionLikes(id)

            view?.showLikesCount(likes.count)
            if (likes.status.isEmpty()) view?.showNoLikeStatus() else view?.showLikeStatus(likes.status)
        }
    }

    fun getQuizFinishTest(quizKey: String) {
        launchDataLoad(true, false) {
            // Reloads the quiz by key and hands the fresh copy to showQuiz.
            view?.showQuiz(repository.getQuiz(quizKey))
        }
    }

}
